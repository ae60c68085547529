package com.velveria.pclinklibrary.interfaces;

/**
 * Set on a connection when a measurement is started on the meter.
 */
public interface MeasurementListener {
}
