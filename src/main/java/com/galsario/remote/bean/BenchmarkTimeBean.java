package com.galsario.remote.bean;

/**
 * Holder that nativeGetBenchmarkCalcTime fills; no Java code reads it.
 */
public class BenchmarkTimeBean {
}
