/*
 * Progress form that mirrors the task state held in YzjSyncCache. When the form is created, the
 * bar gets its first percent and starts. After that, each progress event re-reads the cache
 * through updateProgress, which also updates the detail text, the percent label and the status
 * images. The bar stops once the status is anything but running, or the progress reaches 100.
 */
package kd.bos.org.yunzhijia.diff.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncCache;
import kd.bos.orm.util.CollectionUtils;

/**
 * 云之家差异同步进度Plugin
 * 
 */
public class YzjSyncTaskProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

	private static final String KEY_PROGRESSBAR = "progressbarap";
	private static final String KEY_PROGRESS_DETAIL = "progressdetail";
	private static final String KEY_PROGRESS_PERCENT = "progresspercent";
	private static final String IMG_RUNNING = "running";
	private static final String IMG_FAIL = "fail";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 注册进度条监听
		ProgressBar progressBar = this.getControl(KEY_PROGRESSBAR);
		// A missing bar control just means no progress events are received.
		if (progressBar != null) {
			progressBar.addProgressListener(this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
		bar.setPercent(updateProgress());
		bar.start();
	}

	@Override
	public void onProgress(ProgressEvent evt) {
		evt.setProgress(updateProgress());
	}

	private int updateProgress() {
		// An empty cache map leaves progress 0, detail "" and status 0. Status 0 falls into the
		// other-status branch and stops the bar.
		Map<String, Object> progressMap = YzjSyncCache.getTaskProgressInfo();
		int progress = 0;
		String detail = "";
		int status = 0;
		if (!CollectionUtils.isEmpty(progressMap)) {
			progress = (int) progressMap.get("progress");
			detail = (String) progressMap.get("detail");
			status = (int) progressMap.get("status");
		}

		// 进度 提示
		Label detailLabel = this.getControl(KEY_PROGRESS_DETAIL);
		detailLabel.setText(detail);

		// 进度 百分比
		Label percentLabel = this.getControl(KEY_PROGRESS_PERCENT);
		percentLabel.setText(progress + "%");

		updateStatus(progress, status);

		// The same value feeds both the initial setPercent and each onProgress event.
		return progress;
	}

	/**
	 * Shows one of the running, success or fail images for status 1, 2 or 3, and hides all three
	 * otherwise. For example, status 1 with progress 100 keeps the running image but still stops
	 * the bar.
	 */
	private void updateStatus(int progress, int status) {
		boolean end = false;
		// 1-进行中 2-成功 3-失败
		// 进行中
		if (1 == status) {
			this.getView().setVisible(Boolean.TRUE, new String[] { IMG_RUNNING });
			this.getView().setVisible(Boolean.FALSE, new String[] { "success", IMG_FAIL });
		}
		// 成功
		else if (2 == status) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "success" });
			this.getView().setVisible(Boolean.FALSE, new String[] { IMG_FAIL, IMG_RUNNING });
			end = true;
		}
		// 失败
		else if (3 == status) {
			this.getView().setVisible(Boolean.TRUE, new String[] { IMG_FAIL });
			this.getView().setVisible(Boolean.FALSE, new String[] { "success", IMG_RUNNING });
			end = true;
		}
		// 其他状态
		else {
			this.getView().setVisible(Boolean.FALSE, new String[] { IMG_RUNNING, "success", IMG_FAIL });
			end = true;
		}

		// 停止进度条
		if (end || progress >= 100) {
			ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
			bar.stop();
		}
	}
}
