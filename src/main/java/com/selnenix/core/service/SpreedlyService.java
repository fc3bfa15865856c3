/*
 * Charges a stored payment method through the Spreedly gateway API and searches the gateway's
 * transactions for an order, mapping replies and HTTP errors into completion-handler objects. Both
 * public methods take credentials and the gateway token from branch.getSpreedly(), build
 * Basic-auth JSON headers with createHeaders, and assign a new RestTemplate to the field before
 * calling out, so the one given to setRestTemplate is replaced on first use. The charge sends the
 * order's transaction id as order_id, the same field the lookup method compares with getTransId().
 */
package com.selnenix.core.service;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.CompletionHandlerIsAlreadyProcessedOrder;
import com.selnenix.core.model.CompletionHandlerSpreedly;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.paymentgateway.Spreedly;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Collections;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.util.Util;

public class SpreedlyService {
    
    private RestTemplate restTemplate;
    
    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }
    
    /**
     * Builds Basic authentication: "login:password" as UTF-8 bytes is Base64-encoded and set as
     * the Authorization header in the anonymous subclass's instance initializer, so the returned
     * headers already carry it.
     */
    private HttpHeaders createHeaders(final String login,
            final String password) {
        return new HttpHeaders() {
            {
                String auth = login + ":" + password;
                byte[] encodedAuth = Base64.encodeBase64(
                        auth.getBytes(Charset.forName("UTF-8")));
                String authHeader = "Basic " + new String(encodedAuth);
                set("Authorization", authHeader);
            }
        };
    }
    
    public CompletionHandlerSpreedly makeTransactionWithPaymentMethodToken(String paymentMethodToken,
                                                           CustomerOrder customerOrder,
                                                           Customer customer,
                                                           Branch branch,
                                                           Company company) {
        Spreedly spreedly = branch.getSpreedly();
        
        JSONObject transactionObject = new JSONObject();
        JSONObject requestBody = new JSONObject();
        try {
            transactionObject.put("payment_method_token", paymentMethodToken);
            // The amount is sent as a string in minor units: subTotal times 100, truncated by
            // intValue, so 19.99 becomes "1999" and 12.345 becomes "1234".
            transactionObject.put("amount", String.valueOf(customerOrder.getSubTotal().multiply(BigDecimal.valueOf(100)).intValue()));
            transactionObject.put("currency_code", Util.getCompanyCurrency(company));
            transactionObject.put("order_id", customerOrder.getTransId());
            transactionObject.put("email", customer.getEmail());
            requestBody.put("transaction", transactionObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    
        // Runs before the try block, so a branch without Spreedly settings throws
        // NullPointerException to the caller instead of returning a handler.
        HttpHeaders headers = createHeaders(spreedly.getEnvironmentKey(),
                spreedly.getAccessSecret());
        headers.setAccept(Collections.singletonList(new MediaType("application", "json")));
        headers.setContentType(new MediaType("application", "json"));
        
        HttpEntity<String> request = new HttpEntity<String>(requestBody.toString(), headers);
        try {
            // The new RestTemplate's default request factory is a SimpleClientHttpRequestFactory,
            // which is why the cast works; only the connect timeout is set, to 64000 ms.
            restTemplate = new RestTemplate();
            ((SimpleClientHttpRequestFactory) restTemplate
                    .getRequestFactory()).setConnectTimeout(64000);
            String url = "https://core.spreedly.com/v1/gateways/" + spreedly.getPaymentGatewayToken() + "/purchase.json";
            ResponseEntity<String> response = restTemplate.postForEntity(
                    url, request, String.class);
            
            if (response != null) {
                JSONObject transaction = new JSONObject();
                String message = "";
                try {
                    // If the body lacks transaction, transaction.response or its message, the
                    // JSONException is printed and transaction stays the empty object made above,
                    // which leads to the false result below.
                    JSONObject responseJson = new JSONObject(response.getBody());
                    transaction = responseJson.getJSONObject("transaction");
                    JSONObject transactionResponseObject = transaction.getJSONObject("response");
                    if (transactionResponseObject.getString("message") != null) {
                        message = transactionResponseObject.getString("message");
                    }
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
                // A parsed transaction is returned with true as the second argument and the
                // gateway message; its own "succeeded" field is not inspected here.
                if (transaction.length() > 0) { 
                    return new CompletionHandlerSpreedly(transaction, true, null, message);
                }

                return new CompletionHandlerSpreedly(null, false, null, "");
            }
            
            return new CompletionHandlerSpreedly(null, false, null, "");
        } catch (HttpClientErrorException e) {
            e.printStackTrace();
            
            // Get the HTTP status code for this error
            HttpStatus statusCode = e.getStatusCode();
            String statusCodeMessage = "";
            if (statusCode.value() == 401) {
                statusCodeMessage = "Unable to authenticate using the given environment_key and access_token.";
            }
            else if (statusCode.value() == 402) {
                statusCodeMessage = "Your environment has not been activated for real transactions with real payment methods.";
            }
            else if (statusCode.value() == 404) {
                statusCodeMessage = "Unable to find the specified gateway.";
            }
            else if (statusCode.value() == 408) {
                statusCodeMessage = "408 Request Timeout";
            }
            else if (statusCode.value() == 422) {
                statusCodeMessage = "422 Unprocessable Entity";
                try {
                    // A 422 body still holds the transaction, so it is returned with its response
                    // message; if that parse fails, control falls through to the generic result
                    // carrying "422 Unprocessable Entity".
                    JSONObject declined = new JSONObject(e.getResponseBodyAsString()).getJSONObject("transaction");
                    return new CompletionHandlerSpreedly(declined, false, new Error(e.getCause()),
                            declined.getJSONObject("response").getString("message"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            else if (statusCode.value() == 429) {
                statusCodeMessage = "429 Too Many Requests";
            }
            else if (statusCode.value() == 503) {
                statusCodeMessage = "503 Service Unavailable";
            }
            
            return new CompletionHandlerSpreedly(null, false, new Error(e.getCause()), statusCodeMessage);
        } catch (Exception e) {
            e.printStackTrace();
            
            return new CompletionHandlerSpreedly(null, false, 
                                new Error(e.getCause()), e.getMessage());
        }
    }
    
    /**
     * Result codes: 1 when the transaction whose order_id equals customerOrder.getTransId() has
     * "succeeded" parsing as true, 2 when such a transaction is found otherwise, 0 when none
     * matches, and null when the request or parsing fails.
     */
    public CompletionHandlerIsAlreadyProcessedOrder isAlreadyProcessedOrderWithTransactionId(String paymentMethodToken,
                                                                CustomerOrder customerOrder,
                                                                Customer customer,
                                                                Branch branch) {
        Spreedly spreedly = branch.getSpreedly();
        
        HttpHeaders headers = createHeaders(spreedly.getEnvironmentKey(),
                spreedly.getAccessSecret());
        headers.setAccept(Collections.singletonList(new MediaType("application", "json")));
        headers.setContentType(new MediaType("application", "json"));
        
        try {
            // successful is overwritten for every scanned transaction, but the loop breaks right
            // after a match, so when transactionFound is true it holds the matching one's value.
            boolean transactionFound = false;
            String successful = "";
            restTemplate = new RestTemplate();
            // A single GET is made, with order=desc and no other query parameters, so only
            // transactions in this one response are searched and the loop stops at the first match
            // in their returned order.
            String url = "https://core.spreedly.com/v1/gateways/" + spreedly.getPaymentGatewayToken() + "/transactions.json?order=desc";
            ResponseEntity<String> response = restTemplate.exchange(
                    url, HttpMethod.GET, new HttpEntity(headers),
                    String.class);
            
            if (response != null) {
                String message = "";
                
                // This parse is outside the inner try, so a body that is not JSON is handled by
                // the outer catch and yields a null code.
                JSONObject responseJson = new JSONObject(response.getBody());
                try {
                    JSONArray transactionsObject = responseJson.getJSONArray("transactions");
                    for (int i = 0; i < transactionsObject.length(); i++) {
                        JSONObject tranObj = transactionsObject.getJSONObject(i);
                        
                        // Both keys are read with getString, so a transaction missing "succeeded"
                        // or "state" throws JSONException and ends the whole scan with a null
                        // code.
                        successful = tranObj.getString("succeeded");
                        tranObj.getString("state");

                        // A transaction without order_id is skipped and the scan goes on.
                        if (!tranObj.isNull("order_id")) {
                            String orderID = tranObj.getString("order_id");
                            // An empty order_id never matches, even when getTransId() is also
                            // empty.
                            if (orderID.length() > 0 && 
                                orderID.equals(customerOrder.getTransId())) {
                                JSONObject transactionResponse = tranObj.getJSONObject("response");
                                if (transactionResponse.getString("message") != null) {
                                    message = transactionResponse.getString("message");
                                }
                                transactionFound = true;
                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    
                    return new CompletionHandlerIsAlreadyProcessedOrder(null, false, new Error(e.getCause()), e.getMessage());
                }
                
                if (transactionFound) {
                    // Boolean.valueOf ignores case and yields false for anything but "true",
                    // including null, so "TRUE" gives code 1 and "false" or "" gives code 2.
                    if (Boolean.valueOf(successful)) {
                        return new CompletionHandlerIsAlreadyProcessedOrder(1, true, null, message);
                    }
                    if (!Boolean.valueOf(successful)) {
                        return new CompletionHandlerIsAlreadyProcessedOrder(2, true, null, message);
                    }
                    
                    return new CompletionHandlerIsAlreadyProcessedOrder(0, true, null, message);
                }
                
                // No match gives code 0 with true as the second argument; the null-response case
                // below also gives 0 but with false.
                return new CompletionHandlerIsAlreadyProcessedOrder(0, true, null, message);
            }
            
            return new CompletionHandlerIsAlreadyProcessedOrder(0, false, null, "");
        } catch (HttpClientErrorException e) {
            e.printStackTrace();
            return new CompletionHandlerIsAlreadyProcessedOrder(null, false, new Error(e.getCause()), e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return new CompletionHandlerIsAlreadyProcessedOrder(null, false, new Error(e.getCause()), e.getMessage());
        }
    }

}
