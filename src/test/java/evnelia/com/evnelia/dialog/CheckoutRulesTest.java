/*
 * Checks CheckOutDialog's private rules by reflection through call(), on a dialog built straight
 * from its constructor and never shown. zone() puts a post code into an order address and asks
 * findDeliveryZoneByBranch with a ZIPCODE2 company. Only the zone test starts Backend, to read
 * branches 101 and 102 through BranchService.
 */
package evnelia.com.evnelia.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.CustomerOrderAddress;
import com.selnenix.core.model.CustomerOrderAddressField;
import com.selnenix.core.model.CustomerOrderTax;
import com.selnenix.core.model.DeliveryZone;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.Product;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.model.Tax;
import com.selnenix.core.service.api.v1.BranchService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.web.client.RestTemplate;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.Backend;
import evnelia.com.evnelia.AppTestRunner;

/** The checkout's own rules: delivery zone of a post code, delivery charge, minimum orders and taxes. */
@RunWith(AppTestRunner.class)
public class CheckoutRulesTest {

    @Test
    public void aPostCodeFindsTheZoneOfItsOutwardCodeAndFirstInwardDigit() throws Exception {
        Backend.start();
        BranchService branches = new BranchService();
        branches.setRestTemplate(new RestTemplate());
        Branch soho = branches.findBranchByID(false, 101);
        Branch camden = branches.findBranchByID(false, 102);

        // W1T 1AB and W1T 5AA share an outward code but differ in the first inward digit, so only
        // the first falls in a zone of this branch.
        assertEquals(Integer.valueOf(112), zone(soho, "W1T 1AB").getId());
        // Lower case and a missing space still match: w1d4dh is read as W1D 4.
        assertEquals(Integer.valueOf(111), zone(soho, "w1d4dh").getId());
        assertNull(zone(soho, "W1T 5AA"));
        // A post code that one branch does not cover can belong to a zone of another branch.
        assertEquals(Integer.valueOf(115), zone(camden, "W1T 5AA").getId());
    }

    @Test
    public void deliveryIsChargedUpToTheFreeDeliveryAmountAndMinimumsHold() throws Exception {
        DeliveryZone zone = new DeliveryZone();
        zone.setDeliveryFee(BigDecimal.ZERO);
        zone.setLessThanFreeDeliveryCharge(new BigDecimal("3.00"));
        zone.setMinimumFreeDelivery(new BigDecimal("20"));
        zone.setMinimumDelivery(10.0);
        PaymentMethod card = new PaymentMethod();
        card.setStatus("ENABLED");
        card.setOrderType("DELIVERY");
        card.setPaymentType("CARD");
        card.setMinimumAmount(new BigDecimal("15"));
        Branch branch = new Branch();
        branch.setPaymentMethods(Collections.singletonList(card));
        CheckOutDialog checkout = checkout(branch);

        // With minimumFreeDelivery at 20, a cart of exactly 20 still pays the 3.00 charge, and
        // only 20.50 goes free.
        assertEquals(new BigDecimal("3.00"), call(checkout, "getDeliveryChargeByDeliveryZoneAndAmount", cart("20"), zone));
        assertEquals(BigDecimal.ZERO, call(checkout, "getDeliveryChargeByDeliveryZoneAndAmount", cart("20.50"), zone));
        // The zone's minimum of 10 accepts exactly 10 and refuses 9.99.
        assertTrue((Boolean) call(checkout, "validateMinimumDeliveryAmountByDeliveryZone", cart("10"), zone));
        assertFalse((Boolean) call(checkout, "validateMinimumDeliveryAmountByDeliveryZone", cart("9.99"), zone));
        // Returns the minimum that was not met rather than a yes or no: 12 against a card minimum
        // of 15 gives 15, cash has no method here and gives 0, and 15 meets the minimum and gives
        // 0.
        assertEquals(15.0, call(checkout, "validateMinimumAmountPaymentMethod", 12.0, "DELIVERY", "CARD"));
        assertEquals(0.0, call(checkout, "validateMinimumAmountPaymentMethod", 12.0, "DELIVERY", "CASH"));
        assertEquals(0.0, call(checkout, "validateMinimumAmountPaymentMethod", 15.0, "DELIVERY", "CARD"));
    }

    @Test
    public void taxesOfTheOrderTypeAreWorkedOutOnTheirBase() throws Exception {
        Branch branch = new Branch();
        branch.setTaxes(Arrays.asList(tax("VAT", "ALL", "APPLY_ON_SUBTOTAL", 2, "0.2"),
                tax("Bag", "COLLECTION", "APPLY_ON_FOOD", 1, "0.10"), tax("Service", "DELIVERY", "APPLY_ON_FOOD", 2, "0.1")));
        CustomerOrder order = new CustomerOrder();
        order.setOrderType("DELIVERY");
        order.setAmount(new BigDecimal("18.00"));
        order.setSubTotal(new BigDecimal("20.00"));

        // VAT is for every order type, applied to the 20.00 subtotal: 20 × 0.2 = 4. Bag is for
        // collection only and is left out. Service is on food, using the 18.00 amount: 18 × 0.1 =
        // 1.8.
        call(checkout(branch), "setCustomerOrderTaxes", order);
        List<String> taxes = new ArrayList<>();
        for (CustomerOrderTax tax : order.getCustomerOrderTaxes()) {
            taxes.add(tax.getTaxLabel() + " " + tax.getTaxAmount().stripTrailingZeros().toPlainString());
        }
        assertEquals(Arrays.asList("VAT 4", "Service 1.8"), taxes);
    }

    private static DeliveryZone zone(Branch branch, String postCode) throws Exception {
        CustomerOrderAddressField field = new CustomerOrderAddressField();
        field.setFieldName("postcode");
        field.setFieldValue(postCode);
        CustomerOrderAddress address = new CustomerOrderAddress();
        address.setCustomerOrderAddressFields(Collections.singletonList(field));
        CustomerOrder order = new CustomerOrder();
        order.setCustomerOrderAddress(address);
        Company company = new Company();
        company.setDeliveryZoneType("ZIPCODE2");
        return (DeliveryZone) call(checkout(branch), "findDeliveryZoneByBranch", company, branch, order);
    }

    private static CheckOutDialog checkout(Branch branch) {
        // Only the branch varies, so each rule reads its zones, payment methods or taxes from the
        // branch passed in.
        return new CheckOutDialog(new Company(), branch, new Customer(), new ShoppingCart(), false);
    }

    private static ShoppingCart cart(String price) {
        Product product = new Product();
        product.setPrice(new BigDecimal(price));
        OrderItem item = new OrderItem();
        item.setProduct(product);
        item.setQuantity(1);
        // No options, so the cart's value is just the price of its single item.
        item.setOrderItemOptions(new ArrayList<OrderItemOption>());
        ShoppingCart cart = new ShoppingCart();
        cart.setItems(Collections.singletonList(item));
        return cart;
    }

    private static Tax tax(String label, String orderType, String rule, int mode, String rate) {
        Tax tax = new Tax();
        tax.setTaxLabel(label);
        tax.setOrderType(orderType);
        tax.setTaxRule(rule);
        tax.setChargeMode(mode);
        tax.setRate(new BigDecimal(rate));
        return tax;
    }

    /** Calls the dialog's private rule of that name and number of arguments. */
    private static Object call(CheckOutDialog checkout, String name, Object... args) throws Exception {
        // Takes the first declared method with that name and argument count, and throws
        // NoSuchMethodException when there is none.
        for (Method method : CheckOutDialog.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(checkout, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
