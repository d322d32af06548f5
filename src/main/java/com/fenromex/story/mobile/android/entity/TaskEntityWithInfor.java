/*
 * Pairs a TaskEntity and a TaskJson with three rank-change counters, one for each suffix of
 * TaskEntity's rank fields (total, nonstop, max). The references start as null and the counters
 * start at 0; nothing here computes the counters from the wrapped objects.
 */
package com.fenromex.story.mobile.android.entity;

/**
 *
 * Task及其附加信息
 *
 */

public class TaskEntityWithInfor {

  private TaskEntity mTaskEntity;

  private TaskJson mTaskJson;

  //总计上升名次：
  private int goUpTotal = 0;

  //非stop上升名次：
  private int goUpNonStop = 0;

  //最长时间上升名次：
  private int goUpMax = 0;

  public TaskEntity getTaskEntity() {
    return mTaskEntity;
  }

  /**
   * The passed reference is kept as is, so later changes to that TaskEntity show through
   * getTaskEntity.
   */
  public void setTaskEntity(TaskEntity mTaskEntity) {
    this.mTaskEntity = mTaskEntity;
  }

  public TaskJson getTaskJson() {
    return mTaskJson;
  }

  public void setTaskJson(TaskJson mTaskJson) {
    this.mTaskJson = mTaskJson;
  }

  public int getGoUpTotal() {
    return goUpTotal;
  }

  public void setGoUpTotal(int goUpTotal) {
    this.goUpTotal = goUpTotal;
  }

  public int getGoUpNonStop() {
    return goUpNonStop;
  }

  public void setGoUpNonStop(int goUpNonStop) {
    this.goUpNonStop = goUpNonStop;
  }

  public int getGoUpMax() {
    return goUpMax;
  }

  public void setGoUpMax(int goUpMax) {
    this.goUpMax = goUpMax;
  }

}
