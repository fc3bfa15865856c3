/*
 * Looks up the Website for a server name by posting the name string as the body to the backend;
 * setRestTemplate must be called before getWebsite.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.Website;

import org.springframework.web.client.RestTemplate;

public class WebsiteService {

    private RestTemplate restTemplate;
    
    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    public Website getWebsite(String serverName) {
        return restTemplate.postForObject("https://api.backend.example/rest/website/servername", 
                                          serverName, 
                                          Website.class);
    }
    
}
