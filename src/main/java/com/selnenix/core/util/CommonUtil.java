package com.selnenix.core.util;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.springframework.web.util.UriUtils;

public final class CommonUtil
{

	private CommonUtil()
	{
	}

	/**
	 * The URL with its escapes (%XX) decoded, so that RestTemplate, which encodes a String URL once
	 * more, does not encode them twice. A '+' stays a '+'.
	 */
	public static String getDecodeUrl(URI uri)
	{
		return UriUtils.decode(uri.toString(), StandardCharsets.UTF_8);
	}
}
