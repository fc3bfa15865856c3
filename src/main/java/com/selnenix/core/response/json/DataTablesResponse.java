/*
 * A generic type over T that declares no members of its own.
 */
package com.selnenix.core.response.json;

public class DataTablesResponse<T> {
}
