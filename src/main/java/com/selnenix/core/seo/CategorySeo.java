/*
 * Adds nothing to Persistable: this class declares no fields or methods of its own.
 */
package com.selnenix.core.seo;

import com.selnenix.core.model.Persistable;

public class CategorySeo extends Persistable {
}
