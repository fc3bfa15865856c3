/*
 * An empty response type that declares no fields or methods.
 */
package com.selnenix.core.response;

public class OrdersBarChartResponse {
}
