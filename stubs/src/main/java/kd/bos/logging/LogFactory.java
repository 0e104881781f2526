// Stand-in for the kd.bos host platform: gives loggers; warnings and errors go to stderr, the rest is dropped.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new StderrLog(type.getName());
    }

    private static final class StderrLog implements Log {

        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void print(String level, String message, Throwable e) {
            System.err.println(level + " " + name + ": " + message);
            if (e != null) {
                e.printStackTrace();
            }
        }

        /**
         * Debug and both info calls drop the message and any args here, where the platform's
         * logger writes them to its log when those levels are on.
         */
        @Override
        public void debug(String message) {
        }

        @Override
        public void info(String message) {
        }

        @Override
        public void info(String message, Object... args) {
        }

        @Override
        public void warn(String message, Throwable e) {
            print("WARN", message, e);
        }

        @Override
        public void error(String message) {
            print("ERROR", message, null);
        }

        @Override
        public void error(String message, Throwable e) {
            print("ERROR", message, e);
        }
    }
}
