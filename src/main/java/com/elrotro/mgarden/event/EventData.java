package com.elrotro.mgarden.event;

/**
 * Posted when a payment has finished, so the pay window closes.
 */
public class EventData {
}
