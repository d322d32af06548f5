/*
 * Holds one task record as plain int and long fields with getters and setters, with no checks and
 * no derived values; every field starts at 0 until set. Three count fields (total, nonstop, max)
 * sit beside three rank fields with the same suffixes, and toString joins the fields into one
 * string.
 */
package com.fenromex.story.mobile.android.entity;

/**
 * Task实体类
 *
 */

public class TaskEntity {

  private int child;

  private int nid;

  /**
   * This is a long, unlike the int fields, and this class fixes no unit for it.
   */
  private long date;

  /**
   * countTotal, countNonstop and countMax share suffixes with rankTotal, rankNonstop and rankMax,
   * but each is set on its own and the class never compares or orders them.
   */
  private int countTotal;

  private int countNonstop;

  private int countMax;

  private int rankTotal;

  private int rankNonstop;

  private int rankMax;

  private int totalNumber;

  private int status ;

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public int getChild() {
    return child;
  }

  public void setChild(int child) {
    this.child = child;
  }

  public int getNid() {
    return nid;
  }

  public void setNid(int nid) {
    this.nid = nid;
  }

  public long getDate() {
    return date;
  }

  public void setDate(long date) {
    this.date = date;
  }

  public int getCountTotal() {
    return countTotal;
  }

  public void setCountTotal(int countTotal) {
    this.countTotal = countTotal;
  }

  public int getCountNonstop() {
    return countNonstop;
  }

  public void setCountNonstop(int countNonstop) {
    this.countNonstop = countNonstop;
  }

  public int getCountMax() {
    return countMax;
  }

  public void setCountMax(int countMax) {
    this.countMax = countMax;
  }

  public int getRankTotal() {
    return rankTotal;
  }

  public void setRankTotal(int rankTotal) {
    this.rankTotal = rankTotal;
  }

  public int getRankNonstop() {
    return rankNonstop;
  }

  public void setRankNonstop(int rankNonstop) {
    this.rankNonstop = rankNonstop;
  }

  public int getRankMax() {
    return rankMax;
  }

  public void setRankMax(int rankMax) {
    this.rankMax = rankMax;
  }

  public int getTotalNumber() {
    return totalNumber;
  }

  public void setTotalNumber(int totalNumber) {
    this.totalNumber = totalNumber;
  }

  @Override
  public String toString() {
    // Each label is joined to the previous value with no separator; for example, child 3 and nid 7
    // give child:3nid:7, so anyone reading this text has to use the labels as delimiters.
    return "child:" + child + "nid:" + nid + "date:" + date + "countTotal:" + countTotal + "countNonstop:" + countNonstop + "countMax:" + countMax + "rankTotal:"
            + rankTotal + "rankNonstop:" + rankNonstop + "rankMax:" + rankMax+ "totalNumber:" +totalNumber+ "status:" +status + "child:" + child;
  }
}
