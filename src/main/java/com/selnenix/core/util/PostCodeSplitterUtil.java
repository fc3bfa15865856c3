/*
 * Splits a postcode at construction: whitespace is removed, letters are uppercased, and the last
 * three characters become inCode. For example, "ab1 2cd" gives outCode "AB1" and inCode "2CD".
 */
package com.selnenix.core.util;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public final class PostCodeSplitterUtil
{
    private String outCode;
    private String inCode;

    public PostCodeSplitterUtil(String postCode)
    {
        postCode = StringUtils.deleteWhitespace(postCode).toUpperCase();
        // Four characters or fewer stay whole in outCode and inCode stays null, so callers must
        // handle a null inward part.
        if (postCode.length() <= 4)
        {
            this.outCode = postCode;
        }
        else
        {
            // the inward code is always the last three characters
            int index =  postCode.length() - 3;
            this.outCode = postCode.substring(0, index);
            this.inCode = postCode.substring(index);
        }
    }

    public String getInCode()
    {
        return inCode;
    }

    public String getOutCode()
    {
        return outCode;
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this);
    }
}
