package com.renrilin.backup.save;

import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Time;

import java.text.DecimalFormat;

/**
 * Holds saver stats.
 * 
 */
public final class FileTodoStats extends BackupSetStats {

  private static final long serialVersionUID = -4439048242926051764L;

  private boolean selectedForBackup;

  /**
   * Clock time in milliseconds until which the set counts as paused; 0 means not paused.
   */
  private long resumeTime;

  private FileTodo analyzingFileTodo;

  private FileTodo sendingFileTodo;

  public FileTodoStats(long sourceGuid, long targetGuid, Long backupSetId) {
    super(sourceGuid, targetGuid, backupSetId);
  }

  public boolean isSelectedForBackup() {
    return selectedForBackup;
  }

  public void setSelectedForBackup(boolean selectedForBackup) {
    this.selectedForBackup = selectedForBackup;
  }

  public void setResumeTime(long resumeTime) {
    this.resumeTime = resumeTime;
  }

  public void clearResumeTime() {
    setResumeTime(0L);
  }

  public boolean isPaused() {
    return getRemainingResumeInMillis() > 0L;
  }

  public long getRemainingResumeInMillis() {
    long remaining = resumeTime - Time.getNowInMillis();
    // Clamped at zero, so a resume time in the past, including 0, reports nothing remaining.
    return remaining > 0 ? remaining : 0L;
  }

  public FileTodo getAnalyzingFileTodo() {
    return analyzingFileTodo;
  }

  public void setAnalyzingFileTodo(FileTodo analyzingFileTodo) {
    this.analyzingFileTodo = analyzingFileTodo;
  }

  public FileTodo getSendingFileTodo() {
    return sendingFileTodo;
  }

  public void setSendingFileTodo(FileTodo currentFileTodo) {
    this.sendingFileTodo = currentFileTodo;
  }

  @Override
  public void resetFileTodoStats() {
    super.resetFileTodoStats();
    clearTodos();
  }

  public void clearTodos() {
    analyzingFileTodo = null;
    sendingFileTodo = null;
  }

  public long getNumRemainingSourceBytesAdjustedWithTodo() {
    long todoCompletedBytes = 0L;
    FileTodo todo = getSendingFileTodo();
    if (todo != null && !todo.isDoneSending()) {
      todoCompletedBytes = todo.getNumSourceBytesCompleted();
    } else {
      todo = getAnalyzingFileTodo();
      if (todo != null && !todo.isDoneAnalyzing()) {
        todoCompletedBytes = todo.getNumSourceBytesAnalyzed();
      }
    }
    return getNumRemainingSourceBytes() - todoCompletedBytes;
  }

  public double getEstimatedTimeRemaining(boolean includeTodo, double sessionCompletedRateInBytesPerSec) {
    long numSourceBytes = includeTodo ? getNumRemainingSourceBytesAdjustedWithTodo() : getNumRemainingSourceBytes();
    return MathUtils.getDuration(numSourceBytes, sessionCompletedRateInBytesPerSec);
  }

  public double getCompletionRatio() {
    return getCompletionRatio(true);
  }

  public String getPercentCompleteText(boolean includeTodo) {
    return new DecimalFormat("0.00%").format(getCompletionRatio(includeTodo));
  }

  public double getCompletionRatio(boolean includeTodo) {
    long rem = includeTodo ? getNumRemainingSourceBytesAdjustedWithTodo() : getNumRemainingSourceBytes();
    long numBytesScanned = getNumBytesScanned();
    long top = numBytesScanned - rem;
    long bottom = numBytesScanned;
    // Example: 1000 bytes scanned and 250 remaining gives 750/1000 = 0.75. A negative remaining
    // count makes the numerator exceed the denominator, and the ratio is capped at 1.0.
    return top > bottom ? 1.0 : MathUtils.getRatio(top, bottom);
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append(super.toString());
    b.append(", selectedForBackup=");
    b.append(selectedForBackup);
    b.append(", resumeTime=");
    b.append(tod(resumeTime));
    b.append("]");
    return b.toString();
  }
}
