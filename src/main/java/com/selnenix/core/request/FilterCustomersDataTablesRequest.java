/*
 * Pairs a DataTablesRequest with a map of string filters. The setter stores the given map and the
 * getter returns that same reference, so later changes by the caller show through.
 */
package com.selnenix.core.request;

import java.util.Map;

public class FilterCustomersDataTablesRequest {
	private DataTablesRequest dataTablesRequest;
	private Map<String, String> filterMap;

	public DataTablesRequest getDataTablesRequest() {
		return dataTablesRequest;
	}

	public void setDataTablesRequest(DataTablesRequest dataTablesRequest) {
		this.dataTablesRequest = dataTablesRequest;
	}

	public Map<String, String> getFilterMap() {
		return filterMap;
	}

	public void setFilterMap(Map<String, String> filterMap) {
		this.filterMap = filterMap;
	}
}
