package cn.selnorex.pedometer.UI;

/**
 * A point in whole pixels, as HeartRateChartView plots its samples.
 */
public class Point {
    public int px;
    public int py;

    public Point() {
    }

    public Point(int x, int y) {
        this.px = x;
        this.py = y;
    }
}
