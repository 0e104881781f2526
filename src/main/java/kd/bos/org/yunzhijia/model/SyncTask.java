/*
 * Mutable record of a sync task in bos_yzj_synctask. It holds the task's identity, its executor,
 * its start time, a status code taken from SyncTaskStatus.value(), and counters for the items
 * handled.
 */
package kd.bos.org.yunzhijia.model;

import java.util.Date;

/**
 * 同步任务（bos_yzj_synctask）
 */
public class SyncTask {

	private long id;

	private String number;

	private String name;

	/**
	 * 执行人Id
	 */
	private long executor;

	/**
	 * Date is mutable and the getter and setter pass the same object, so changing that Date after
	 * setStartTime also changes this task.
	 */
	private Date startTime;

	/**
	 * 任务状态，取值为SyncTaskStatus.value()
	 */
	private int status;

	private String note;

	/**
	 * total, normalCount and exceptionCount are independent ints that start at 0; nothing here
	 * keeps them consistent with each other.
	 */
	private int total;

	private int normalCount;

	private int exceptionCount;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getExecutor() {
		return executor;
	}

	public void setExecutor(long executor) {
		this.executor = executor;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getNormalCount() {
		return normalCount;
	}

	public void setNormalCount(int normalCount) {
		this.normalCount = normalCount;
	}

	public int getExceptionCount() {
		return exceptionCount;
	}

	public void setExceptionCount(int exceptionCount) {
		this.exceptionCount = exceptionCount;
	}
}
