/*
 * Declares a final class with no fields or methods.
 */
package com.quadevan.met.messages;

public final class MessageDefaults
{
}
