/*
 * Wraps the backend REST endpoints for store cuisine types: lookup by id, insert, update via a
 * POST to /update, delete via a GET to /delete, a plain list per branch and a paged DataTables
 * listing per branch. All calls share the injected RestTemplate, so setRestTemplate must run
 * before any of them.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.StoreCuisineType;
import com.selnenix.core.request.DataTablesRequest;
import com.selnenix.core.response.json.DataTablesResponse;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.web.client.RestTemplate;

public class StoreCuisineTypeService {

    private RestTemplate restTemplate;

    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }
    
    public StoreCuisineType findById(Integer id) {
        String url = "https://api.backend.example/rest/store-cuisinetype/" + id;
        return restTemplate.getForObject(url, StoreCuisineType.class);
    }
    
    public StoreCuisineType insert(StoreCuisineType storeCuisineType) {
        return restTemplate.postForObject("https://api.backend.example/rest/store-cuisinetype", 
        		storeCuisineType, 
                StoreCuisineType.class);
    }
    
    public StoreCuisineType update(StoreCuisineType storeCuisineType) {
        return restTemplate.postForObject("https://api.backend.example/rest/store-cuisinetype/update", 
        		storeCuisineType, 
                StoreCuisineType.class);
    }
    
    public boolean delete(Integer id) {
        String url = "https://api.backend.example/rest/store-cuisinetype/delete/" + id;
        // The Boolean reply is unboxed, so a null body throws NullPointerException.
        return restTemplate.getForObject(url, Boolean.class);
    }
    
    public Collection<StoreCuisineType> findAllCuisineTypesByBranchId(Integer branchId) {
        String url = "https://api.backend.example/rest/store-cuisinetype/branch/" + branchId;
        // Arrays.asList wraps the returned array as a fixed-size list, so add or remove throws
        // UnsupportedOperationException, and a null body throws NullPointerException.
        return Arrays.asList(restTemplate.getForObject(url, StoreCuisineType[].class));
    }
    
    public DataTablesResponse<StoreCuisineType> findStoreCuisineTypesByBranchId(Integer branchId, DataTablesRequest request) {
        String url = "https://api.backend.example/rest/store-cuisinetype/storecuisinetypes/branch/" + branchId;
        // Only the raw DataTablesResponse class is passed, so unlike a ParameterizedTypeReference
        // no row type reaches the converter.
        return restTemplate.postForObject(url, request, DataTablesResponse.class);
    }
    
}
