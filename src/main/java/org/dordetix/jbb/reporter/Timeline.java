/*
 * Holds DataPoint values in insertion order and derives new series from them: per-second rates,
 * moving averages, block means, arithmetic against a constant or another series, running maxima
 * and range filters. Most methods build a fresh Timeline and leave this one unchanged. Several
 * return this itself when the series is empty or too short, so adding to such a result changes the
 * source.
 */
package org.dordetix.jbb.reporter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;
import org.dordetix.jbb.core.collections.CollectionUtils;
import org.dordetix.jbb.core.collections.UnaryFunction;

public class Timeline implements Serializable {
  private static final long serialVersionUID = 5883938375890436304L;

  private final List<DataPoint> list = new ArrayList<>();
  private String valueLabel = "";
  private String name = "";

  public void add(final DataPoint dataPoint) {
    list.add(dataPoint);
  }

  /**
   * Gives the rate of change between consecutive points, scaled by the nanoseconds in a second,
   * stamped with the later time, so n points give n - 1. Example: values 10 and 30 at times 0 and
   * 2,000,000,000 give 1,000,000,000 * 20 / 2,000,000,000 = 10. Equal times yield infinity or NaN
   * from double division, not an exception.
   */
  public Timeline getDifference() {
    if (list.size() == 0) {
      return new Timeline().setName(name);
    }
    final Timeline result = new Timeline();
    Double lastValue = list.get(0).getValue();
    long lastTime = list.get(0).getTime();
    for (int c = 1; c < list.size(); c++) {
      final DataPoint point = list.get(c);
      final Double currentValue = point.getValue();
      final long currentTime = point.getTime();
      result.add(
          new DataPoint(point.getTime(), TimeUnit.SECONDS.toNanos(1) * (currentValue - lastValue) / (currentTime - lastTime)));
      lastValue = currentValue;
      lastTime = currentTime;
    }
    return result;
  }

  /**
   * Moving average that keeps a running sum, dropping the point leaving the window and adding the
   * one entering it. The first output sits at index numPoints, whose window is indices 1 to
   * numPoints. Example: numPoints 3 over 1,2,3,4,5 starts at sum 6, then emits 9/3 = 3 and 12/3 =
   * 4, so n points give n - numPoints. A value of 1 returns this.
   */
  public Timeline integrate(final int numPoints) {
    if (list.size() < numPoints) {
      return new Timeline();
    }
    if (numPoints == 1) {
      return this;
    }
    double sum = 0;
    for (int c = 0; c < numPoints; c++) {
      sum += list.get(c).getValue();
    }
    final Timeline result = new Timeline();
    for (int c = numPoints; c < list.size(); c++) {
      sum -= list.get(c - numPoints).getValue();
      sum += list.get(c).getValue();
      result.add(new DataPoint(list.get(c).getTime(), sum / numPoints));
    }
    return result;
  }

  public List<DataPoint> getAll() {
    return Collections.unmodifiableList(list);
  }

  public Timeline setValueLabel(final String valueLabel) {
    this.valueLabel = valueLabel;
    return this;
  }

  public String getValueLabel() {
    return valueLabel;
  }

  public Timeline setName(final String name) {
    this.name = name;
    return this;
  }

  public String getName() {
    return name;
  }

  /**
   * Kept points are the same DataPoint objects, not copies.
   */
  public Timeline filterNan() {
    final Timeline result = new Timeline();
    for (final DataPoint point : list) {
      if (!Double.isNaN(point.getValue())) {
        result.add(point);
      }
    }
    return result;
  }

  /**
   * Averages consecutive blocks of points, each stamped with its first point's time. Integer
   * division sets the block count, so a partial block at the end is dropped: with 7 points and
   * points 3, the blocks are 0-2 and 3-5 and the seventh point is skipped. A points value of zero
   * throws ArithmeticException.
   */
  public Timeline coalesce(final int points) {
    if (list.size() == 0) {
      return new Timeline();
    }
    final Timeline result = new Timeline();
    for (int c = 0; c < list.size() / points; c++) {
      final List<DataPoint> sublist = list.subList(c * points, Math.min((c + 1) * points, list.size()));
      final SummaryStatistics stats = new SummaryStatistics();
      for (final DataPoint point : sublist) {
        stats.addValue(point.getValue());
      }
      result.add(new DataPoint(sublist.get(0).getTime(), stats.getMean()));
    }
    return result;
  }

  public DataPoint getLast() {
    if (list.size() == 0) {
      return null;
    }
    return list.get(list.size() - 1);
  }

  public Timeline divide(final double divisor) {
    if (list.size() == 0) {
      return this;
    }
    final Timeline result = new Timeline();
    for (final DataPoint value : list) {
      result.add(new DataPoint(value.getTime(), value.getValue() / divisor));
    }
    return result;
  }

  public Timeline divide(final Timeline other) {
    if (list.size() == 0) {
      return this;
    }
    // Points of other that compare equal under DataPoint's natural ordering collapse to one in the
    // TreeSet.
    final SortedSet<DataPoint> line2 = new TreeSet<DataPoint>(other.list);
    final Timeline result = new Timeline();
    for (final DataPoint point : list) {
      // tailSet holds the other points not less than this one, and its first is the closest. When
      // none is left, the result gets NaN.
      final SortedSet<DataPoint> tail = line2.tailSet(point);
      if (tail.size() > 0) {
        final DataPoint otherPoint = tail.first();
        result.add(new DataPoint(point.getTime(),
            point.getValue() / otherPoint.getValue()));
      } else {
        result.add(new DataPoint(point.getTime(), Double.NaN));
      }
    }
    return result;
  }

  /**
   * Pairs points exactly as divide(Timeline) does, subtracting instead of dividing.
   */
  public Timeline substract(final Timeline other) {
    if (list.size() == 0) {
      return this;
    }
    final SortedSet<DataPoint> line2 = new TreeSet<DataPoint>(other.list);
    final Timeline result = new Timeline();
    for (final DataPoint point : list) {
      final SortedSet<DataPoint> tail = line2.tailSet(point);
      if (tail.size() > 0) {
        final DataPoint otherPoint = tail.first();
        result.add(new DataPoint(point.getTime(),
            point.getValue() - otherPoint.getValue()));
      } else {
        result.add(new DataPoint(point.getTime(), Double.NaN));
      }
    }
    return result;
  }


  public Timeline substract(final double value) {
    if (list.size() == 0) {
      return this;
    }
    final Timeline result = new Timeline();
    for (final DataPoint point : list) {
      result.add(new DataPoint(point.getTime(),
          point.getValue() - value));
    }
    return result;
  }

  public double sum() {
    double sum = 0;
    for (final DataPoint value : list) {
      sum += value.getValue();
    }
    return sum;
  }

  public DataPoint getFirst() {
    if (list.size() == 0) {
      return null;
    }
    return list.get(0);
  }

  @Override
  public String toString() {
    return "Timeline{" +
        list +
        '}';
  }

  public boolean isEmpty() {
    return list.isEmpty();
  }

  public double getAverage() {
    if (list.size() > 0) {
      return sum() / list.size();
    }
    return Double.NaN;
  }

  /**
   * An empty series gives 0 here and in getMin, but NaN from getAverage.
   */
  public double getMax() {
    if (list.size() > 0) {
      return Collections.max(getAllValues());
    }
    return 0;
  }

  public double getMin() {
    if (list.size() > 0) {
      return Collections.min(getAllValues());
    }
    return 0;
  }

  public List<Double> getAllValues() {
    return CollectionUtils.map(list, new UnaryFunction<DataPoint, Double>() {
      @Override
      public Double apply(final DataPoint value) {
        return value.getValue();
      }
    });
  }

  /**
   * Both bounds are inclusive.
   */
  public Timeline subInterval(final long min, final long max) {
    if (list.isEmpty()) {
      return this;
    }
    final Timeline result = new Timeline();
    for (final DataPoint point : list) {
      if (min <= point.getTime() && point.getTime() <= max) {
        result.add(point);
      }
    }
    return result;
  }

  public Timeline center() {
    return substract(getAverage());
  }

  /**
   * Takes the raw difference from the previous value, without dividing by time; n points give n -
   * 1.
   */
  public Timeline innerDifference() {
    if (list.size() == 0) {
      return this;
    }
    final Timeline result = new Timeline();
    Double lastValue = list.get(0).getValue();
    for (int c = 1; c < list.size(); c++) {
      final DataPoint point = list.get(c);
      result.add(new DataPoint(point.getTime(),
          point.getValue() - lastValue));
      lastValue = point.getValue();
    }
    return result;
  }

  /**
   * The first value seeds the maximum but gets no point of its own. Example: 3, 1, 5 give 3 and 5
   * at the second and third times.
   */
  public Timeline runningMax() {
    if (list.size() == 0) {
      return this;
    }
    final Timeline result = new Timeline();
    Double maxValue = list.get(0).getValue();
    for (int c = 1; c < list.size(); c++) {
      final DataPoint point = list.get(c);
      maxValue = Math.max(maxValue, point.getValue());
      result.add(new DataPoint(point.getTime(), maxValue));
    }
    return result;
  }

  /**
   * Keeps both end points whatever their value, plus interior points with values in the closed
   * range [min, max]. The ends are added first, so the order is first, last, then the kept
   * interior points.
   */
  public Timeline filterWithBorders(final double min, final double max) {
    if (list.size() <= 2) {
      return this;
    }
    final Timeline result = new Timeline().setName(name).setValueLabel(valueLabel);
    result.add(getFirst());
    result.add(getLast());
    for (int c = 1; c < list.size() - 1; c++) {
      final DataPoint point = list.get(c);
      if (min <= point.getValue() && point.getValue() <= max) {
        result.add(point);
      }
    }
    return result;
  }
}
