/*
 * Renders one or more timelines into a JFreeChart with the given title.
 */
package org.dordetix.jbb.reporter;

import org.jfree.chart.JFreeChart;

public interface ImageRender {

    JFreeChart render(String title, Timeline ... timelines);
}
