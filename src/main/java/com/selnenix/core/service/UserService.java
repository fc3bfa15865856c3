/*
 * Wraps the backend user REST endpoints: lookup by id, insert, update, delete, a paged listing,
 * the role list, credential authentication and a username existence check. Each call goes through
 * the RestTemplate set by setRestTemplate, which must be called before any request.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.Role;
import com.selnenix.core.model.User;
import com.selnenix.core.request.DataTablesRequest;
import com.selnenix.core.response.json.DataTablesResponse;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.web.client.RestTemplate;

public class UserService {

    private RestTemplate restTemplate;
    
    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }
    
    public User findById(Integer id) {
        String url = "https://api.backend.example/rest/user/" + id;
        return restTemplate.getForObject(url, User.class);
    }
    
    public User insert(User user) {
        return restTemplate.postForObject("https://api.backend.example/rest/user", 
                                        user, 
                                        User.class);
    }

    public User update(User user) {
        return restTemplate.postForObject("https://api.backend.example/rest/user/update", 
                                        user, 
                                        User.class);
    }
    
    public boolean delete(Integer id) {
        String url = "https://api.backend.example/rest/user/delete/" + id;
        // The Boolean reply is unboxed, so a null body throws NullPointerException rather than
        // returning false.
        return restTemplate.getForObject(url, Boolean.class);
    }
    
    public DataTablesResponse<User> findAll(DataTablesRequest request) {
        // The raw DataTablesResponse class carries no row type, so the User element type is not
        // passed to the converter.
        return restTemplate.postForObject("https://api.backend.example/rest/user/find-all", 
                                          request, 
                                          DataTablesResponse.class);
    }
    
    public Collection<Role> findAllRoles() {
        // The array becomes a fixed-size list; a null body makes Arrays.asList throw
        // NullPointerException.
        return Arrays.asList(restTemplate.getForObject("https://api.backend.example/rest/user/find-all-roles", 
                                                       Role[].class));
    }
    
    public User authenticateUser(User user) {
        // Sends the whole User object as the body and returns the backend's User reply; nothing is
        // checked locally.
        return restTemplate.postForObject("https://api.backend.example/rest/user/authenticate-user", 
                                          user, 
                                          User.class);
    }
    
    public boolean checkUsernameExists(String username) {
        // The username string itself is the body, and the Boolean reply is unboxed as in delete.
        return restTemplate.postForObject("https://api.backend.example/rest/user/check-username-exists", 
                                          username, 
                                          Boolean.class);
    }

}
