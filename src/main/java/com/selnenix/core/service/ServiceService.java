/*
 * Sends Service records to and from a fixed backend REST base and returns the decoded replies:
 * lookup by id or by branch and order type, insert, update, delete, a paged DataTables listing per
 * branch, and order-time values. Every method uses the one RestTemplate held in the field, so
 * setRestTemplate must be called before any other method. Update posts to an /update path and
 * delete issues a GET on a /delete path, rather than using HTTP PUT or DELETE.
 */
package com.selnenix.core.service;

import com.selnenix.core.dto.GetOrderIntervalDTO;
import com.selnenix.core.model.Service;
import com.selnenix.core.request.DataTablesRequest;
import com.selnenix.core.response.json.DataTablesResponse;

import java.util.Collection;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

public class ServiceService {
    
    private RestTemplate restTemplate;
    
    /**
     * Setter injection; until it runs the field is null and every request method throws
     * NullPointerException.
     */
    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }
    
    public Service findById(Integer id) {
        String url = "https://api.backend.example/rest/service/" + id;
        return restTemplate.getForObject(url, Service.class);
    }
    
    public Service findByBranchIdAndOrderType(Integer branchId, String orderType) {
        // orderType is joined unencoded into the path: branchId 7 and orderType "abc" give
        // .../service/branch/7/ordertype/abc.
        String url = "https://api.backend.example/rest/service/branch/" + branchId + "/ordertype/" + orderType;
        return restTemplate.getForObject(url, Service.class);
    }
    
    public Service insert(Service service) {
        return restTemplate.postForObject("https://api.backend.example/rest/service", 
                                           service, 
                                           Service.class);
    }
    
    public Service update(Service service) {
        return restTemplate.postForObject("https://api.backend.example/rest/service/update", 
                                           service, 
                                           Service.class);
    }
    
    public boolean delete(Integer id) {
        String url = "https://api.backend.example/rest/service/delete/" + id;
        // The Boolean reply is unboxed into the primitive return value, so a null body throws
        // NullPointerException instead of returning false.
        return restTemplate.getForObject(url, Boolean.class);
    }
    
    /**
     * The full generic response type is passed, so the rows are read as Service objects.
     */
    public DataTablesResponse<Service> findServicesByBranchId(Integer branchId, DataTablesRequest request) {
        String url = "https://api.backend.example/rest/service/branch/" + branchId;
        return restTemplate.exchange(url, HttpMethod.POST, new HttpEntity<DataTablesRequest>(request),
                new ParameterizedTypeReference<DataTablesResponse<Service>>() {}).getBody();
    }
    
    public int getMaxDeliveryTime(Collection<Service> services) throws Exception {
        // Nothing is computed locally; the whole collection is the JSON body, and the Integer
        // reply is unboxed, so a null body throws NullPointerException.
        return restTemplate.postForObject("https://api.backend.example/rest/service/get-max-deliverytime", services,
                Integer.class);
    }
    
    public int getMaxCollectionTime(Collection<Service> services) throws Exception {
        return restTemplate.postForObject("https://api.backend.example/rest/service/get-max-collectiontime", services,
                Integer.class);
    }
    
    public int getOrderInterval(String orderType, 
                                Collection<Service> services) {
        // A POST carries only one body, so the order type and the services are packed into a
        // single DTO before sending.
        GetOrderIntervalDTO getOrderIntervalDTO = new GetOrderIntervalDTO();
        getOrderIntervalDTO.setOrderType(orderType);
        getOrderIntervalDTO.setServices(services);
        
        return restTemplate.postForObject("https://api.backend.example/rest/service/get-orderinterval", 
                getOrderIntervalDTO, Integer.class);
    }

}
