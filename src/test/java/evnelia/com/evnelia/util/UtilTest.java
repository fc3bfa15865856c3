/*
 * Checks three Util helpers against hand-built model objects: formatting amounts in a company's
 * default locale, totalling a basket, and deciding whether a branch is open. The two private
 * builders set only the fields these checks read, so every other field of the objects passed in
 * stays unset.
 */
package evnelia.com.evnelia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.LanguageLocale;
import com.selnenix.core.model.Option;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.selnenix.core.model.Product;
import com.selnenix.core.model.Service;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class UtilTest {

    private static LanguageLocale locale(String language, String country, boolean isDefault) {
        LanguageLocale locale = new LanguageLocale();
        locale.setLanguage(language);
        locale.setCountry(country);
        locale.setIsDefault(isDefault);
        return locale;
    }

    /**
     * Builds an order item whose product costs the given price; with no options passed, the item
     * holds an empty option list, not null.
     */
    private static OrderItem item(String price, int quantity, OrderItemOption... options) {
        Product product = new Product();
        product.setPrice(new BigDecimal(price));
        OrderItem item = new OrderItem();
        item.setProduct(product);
        item.setQuantity(quantity);
        item.setOrderItemOptions(Arrays.asList(options));
        return item;
    }

    @Test
    public void formatsAmountsInTheCompanysDefaultLocaleAndCurrency() {
        Company company = new Company();
        // The en-US locale is flagged default but listed second, so the expected dollar sign and
        // USD show that the default flag, not list order, picks the locale.
        company.setLanguageLocales(Arrays.asList(locale("en", "GB", false), locale("en", "US", true)));
        assertEquals("$1,234.50", Util.convertStringCurrencyFomatter(company, 1234.5));
        assertEquals("$0.75", Util.convertStringCurrencyFomatter(company, new BigDecimal("0.75")));
        assertEquals("USD", Util.getCompanyCurrency(company));
    }

    @Test
    public void basketTotalAddsOptionPricesPerUnitTimesQuantity() {
        Option option = new Option();
        option.setPrice(new BigDecimal("1.50"));
        OrderItemOption itemOption = new OrderItemOption();
        itemOption.setOption(option);
        itemOption.setQuantity(1);
        // Trace: the first item costs 5.00 plus one 1.50 option, 6.50 a unit, times 2 gives 13.00;
        // the second adds 3.00 times 1, giving 16.00.
        assertEquals(16.0, Util.getTotalPrice(Arrays.asList(item("5.00", 2, itemOption), item("3.00", 1))), 0.001);
    }

    @Test
    public void branchIsOpenWhenAnActiveServiceIsServingNow() {
        Branch branch = new Branch();
        Service service = new Service();
        service.setServingNow(true);
        branch.setServices(Collections.singletonList(service));
        // Serving now alone is not enough: the branch counts as open only once the service is also
        // active.
        assertFalse(Util.checkBranchOpen(branch));
        service.setActive(true);
        assertTrue(Util.checkBranchOpen(branch));
    }
}
