package cn.selnorex.pedometer.model;

/**
 * Lets a chart page pass its values to the screen that shows it.
 */
public interface ISetViewVal {

    void setCurVal(float appear);

    void setGoalval(float appear);

    void setTimeDisplay(String appear);

    void setSleepRange(String sleepBegin, String sleepEnd);
}
