/*
 * Holds one Option, stored and returned as given, with no checks.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.Option;

public class CreateOptionRequest {
	private Option option;

	public Option getOption() {
		return option;
	}

	public void setOption(Option option) {
		this.option = option;
	}
}
