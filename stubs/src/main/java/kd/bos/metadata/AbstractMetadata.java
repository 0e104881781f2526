// Stand-in for the kd.bos host platform: a piece of runtime metadata as the metadata store returns it.
package kd.bos.metadata;

public abstract class AbstractMetadata {
}
