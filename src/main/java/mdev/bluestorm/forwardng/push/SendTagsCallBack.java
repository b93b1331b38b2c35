/*
 * Listener contract for a task to report when it starts, when it ends and when its integer status
 * changes.
 */
package mdev.bluestorm.forwardng.push;

public interface SendTagsCallBack {

	public void onTaskStarts();
	public void onTaskEnds();
	public void onStatusChange(int status);

}
