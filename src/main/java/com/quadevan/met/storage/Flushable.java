/*
 * Declares one callback, flush, with no arguments or result.
 */
package com.quadevan.met.storage;

public interface Flushable
{
  void flush();
};
