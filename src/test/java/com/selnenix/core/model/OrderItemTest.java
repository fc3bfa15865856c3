/*
 * Checks OrderItem's subtotal and equality on items built in memory. The option helper makes an
 * OrderItemOption in option group 1 that holds an Option with the given id and price. The item
 * helper wraps product 7, priced 5.00, with a quantity and those options. The subtotal test
 * multiplies the per-unit sum by the quantity, and the equality tests vary the quantity and the
 * option id.
 */
package com.selnenix.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

public class OrderItemTest {

    private static OrderItemOption option(int id, String price, int quantity) {
        Option option = new Option();
        option.setId(id);
        option.setPrice(new BigDecimal(price));
        OptionGroup group = new OptionGroup();
        group.setId(1);
        OrderItemOption itemOption = new OrderItemOption();
        itemOption.setOption(option);
        itemOption.setParentOptionGroup(group);
        itemOption.setQuantity(quantity);
        return itemOption;
    }

    private static OrderItem item(int quantity, OrderItemOption... options) {
        Product product = new Product();
        product.setId(7);
        product.setPrice(new BigDecimal("5.00"));
        OrderItem item = new OrderItem();
        item.setProduct(product);
        item.setQuantity(quantity);
        // Arrays.asList gives a fixed-size list, so the copy keeps the item's option list open to
        // adds and removes.
        item.setOrderItemOptions(new ArrayList<>(Arrays.asList(options)));
        return item;
    }

    @Test
    public void subtotalAddsOptionsPerUnitThenMultipliesByQuantity() {
        OrderItem item = item(2, option(1, "0.75", 2), option(2, "1.00", 1));
        // Per unit it is 5.00 + 0.75×2 + 1.00×1 = 7.50, and times quantity 2 that gives 15.00;
        // compareTo ignores scale, where equals would not.
        assertEquals(0, new BigDecimal("15.00").compareTo(item.getPurchaseSubTotal()));
    }

    @Test
    public void sameProductAndOptionsMatchAcrossCopies() {
        // Quantities 1 and 3 still match, while option 1 against option 2 does not.
        assertTrue(item(1, option(1, "0.75", 1)).equals(item(3, option(1, "0.75", 1))));
        assertFalse(item(1, option(1, "0.75", 1)).equals(item(1, option(2, "0.75", 1))));
    }
}
