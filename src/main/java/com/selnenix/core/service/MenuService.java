/*
 * Client-side wrapper that turns each menu, category, option group and option lookup or change
 * into one HTTP call on a shared RestTemplate and returns the deserialized body. Most methods
 * build a request DTO from an id or URL plus active and archive flags and POST it to a fixed
 * endpoint. One findMenuByBranchId overload instead builds a GET query string, and delete uses a
 * GET with the id in the path. setRestTemplate must run before any lookup or change, because each
 * of those calls uses the field. Nothing is cached or retried, so an HTTP error or parse failure
 * reaches the caller as whatever the RestTemplate throws.
 */
package com.selnenix.core.service;

import com.selnenix.core.dto.FindCategoryByCategoryUrlDTO;
import com.selnenix.core.dto.FindCategoryByIdDTO;
import com.selnenix.core.dto.FindMenuByBranchIdDTO;
import com.selnenix.core.dto.FindMenuByCategoryIdDTO;
import com.selnenix.core.dto.FindMenuByCategoryUrlDTO;
import com.selnenix.core.dto.FindMenuByIdDTO;
import com.selnenix.core.dto.FindMenuIdNamesByBranchIdDTO;
import com.selnenix.core.dto.FindMenusByBranchIdDTO;
import com.selnenix.core.dto.FindMenusByBranchIdWithLimitDTO;
import com.selnenix.core.dto.FindOptionByIdDTO;
import com.selnenix.core.dto.FindOptionGroupByIdDTO;
import com.selnenix.core.dto.FindParentOptionByOptionGroupIdDTO;
import com.selnenix.core.model.Category;
import com.selnenix.core.model.Menu;
import com.selnenix.core.model.Option;
import com.selnenix.core.model.OptionGroup;
import com.selnenix.core.request.DataTablesRequest;
import com.selnenix.core.response.json.DataTablesResponse;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

public class MenuService {
	/**
	 * Shared by all calls and null until setRestTemplate runs, so a call made before that throws
	 * NullPointerException.
	 */
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate      = restTemplate;
	}

	/**
	 * Sends the id and both flags as a FindMenuByIdDTO and maps the response body to Menu;
	 * postForObject yields null when the response has no body.
	 */
	public Menu findMenuById(Integer id, Boolean menuActive, Boolean menuArchive) {

		FindMenuByIdDTO findMenuByIdDTO = new FindMenuByIdDTO();
		findMenuByIdDTO.setId(id);
		findMenuByIdDTO.setActive(menuActive);
		findMenuByIdDTO.setArchive(menuArchive);
		return restTemplate.postForObject("https://api.menuservice.example/rest/menu/find-by-id", findMenuByIdDTO, Menu.class);
	}

	/**
	 * Returns a single Menu for the branch, unlike the one-argument overload, which returns a
	 * list; the caller's active and archive flags pass through unchanged.
	 */
	public Menu findMenuByBranchId(Integer branch_id, Boolean menuActive, Boolean menuArchive) throws Exception {

			FindMenuByBranchIdDTO findMenuByBranchIdDTO = new FindMenuByBranchIdDTO();
			findMenuByBranchIdDTO.setBranchId(branch_id);
			findMenuByBranchIdDTO.setMenuActive(menuActive);
			findMenuByBranchIdDTO.setMenuArchive(menuArchive);
			return restTemplate.postForObject("https://api.menuservice.example/rest/menu/find-menu-by-branchid", findMenuByBranchIdDTO, Menu.class);
	}

	/**
	 * Uses GET instead of POST, with branchId concatenated into the query string and archive=0,
	 * active=1 fixed, so the caller cannot choose the flags here. For example, branchId 7 gives
	 * ...?branchID=7&excludeFields=...&archive=0&active=1, and a null branchId is sent as the text
	 * null. The excludeFields list asks the service to leave those nested collections out of each
	 * Menu.
	 */
	public Collection<Menu> findMenuByBranchId(Integer branchId) throws Exception {

		String url = "https://api.menuservice.example/api/v1/menus?branchID="+branchId+"&excludeFields=optionoptiongroups,productoptiongroups,allergies,productdaytimes,producttags,ingredients,nutritions&archive=0&active=1";

		if("RESTAURANT".equals("GROCERYPORTAL")){
			url = "https://api.menuservice.example/api/v1/menus?branchID="+branchId+"&excludeFields=products,optionoptiongroups,productoptiongroups&archive=0&active=1";
		}

		Menu[] menus 		     = restTemplate.getForObject(url, Menu[].class);
		
		// Arrays.asList wraps the array in a fixed-size list, so callers cannot add or remove
		// elements.
		return Arrays.asList(menus);
	}

	/**
	 * Sends categoryId with the menu flags and returns the Menu the service resolves for that
	 * category.
	 */
	public Menu findMenuByCategoryId(Integer categoryId, Boolean menuActive, Boolean menuArchive) {

		FindMenuByCategoryIdDTO findMenuByCategoryIdDTO = new FindMenuByCategoryIdDTO();
		findMenuByCategoryIdDTO.setCategoryId(categoryId);
		findMenuByCategoryIdDTO.setMenuActive(menuActive);
		findMenuByCategoryIdDTO.setMenuArchive(menuArchive);
		return restTemplate.postForObject("https://api.menuservice.example/rest/menu/find-menu-by-categoryid", findMenuByCategoryIdDTO,Menu.class);

	}


	/**
	 * Same request shape as findMenuByCategoryId, but keyed by the category URL string.
	 */
	public Menu findMenuByCategoryUrl(String categoryUrl, Boolean menuActive, Boolean menuArchive) {

		FindMenuByCategoryUrlDTO findMenuByCategoryUrlDTO = new FindMenuByCategoryUrlDTO();
		findMenuByCategoryUrlDTO.setCategoryUrl(categoryUrl);
		findMenuByCategoryUrlDTO.setMenuActive(menuActive);
		findMenuByCategoryUrlDTO.setMenuArchive(menuArchive);
		return restTemplate.postForObject("https://api.menuservice.example/rest/menu/find-menu-by-categoryurl", findMenuByCategoryUrlDTO,Menu.class);
	}

	/**
	 * Creates a menu by posting the whole Menu to the collection endpoint and returns the object
	 * the service sends back, not the argument.
	 */
	public Menu insert(Menu menu) {

			return restTemplate.postForObject("https://api.menuservice.example/rest/menu", menu, Menu.class);
	}

	/**
	 * Updates go as a POST to a separate /update path, not a PUT; the returned Menu is the
	 * service's version.
	 */
	public Menu update(Menu menu) {
		return restTemplate.postForObject("https://api.menuservice.example/rest/menu/update", menu, Menu.class);
	}

	/**
	 * Deletion is a GET on /delete/{menuId}; the boolean response body is returned as the delete
	 * status.
	 */
	public boolean delete(Integer menuId) {
		String url = "https://api.menuservice.example/rest/menu/delete/"+menuId;
		boolean deleteStatus = restTemplate.getForObject(url, Boolean.class);
		return deleteStatus;
	}

	//POST - Find Category By Category URL
	public Category findCategoryByCategoryUrl(String categoryUrl, Boolean categoryActive, Boolean categoryArchive) {

		FindCategoryByCategoryUrlDTO findCategoryByCategoryUrlDTO = new FindCategoryByCategoryUrlDTO();
		findCategoryByCategoryUrlDTO.setCategoryUrl(categoryUrl);
		findCategoryByCategoryUrlDTO.setActive(categoryActive);
		findCategoryByCategoryUrlDTO.setArchive(categoryArchive);

		// The service resolves the category from its URL string, filtered by the category's own
		// active and archive flags, not by menu flags.
		Category category = restTemplate.postForObject("https://api.menuservice.example/rest/menu/find-category-by-categoryurl", findCategoryByCategoryUrlDTO, Category.class);
		
		return category;
	}


	//POST - Find Category By Category Id
	public Category findCategoryById(Integer categoryId, Boolean categoryActive, Boolean categoryArchive) {

		FindCategoryByIdDTO findCategoryByIdDTO = new FindCategoryByIdDTO();
		findCategoryByIdDTO.setId(categoryId);
		findCategoryByIdDTO.setActive(categoryActive);
		findCategoryByIdDTO.setArchive(categoryArchive);
		// Same as findCategoryByCategoryUrl but keyed by the numeric category id.
		return restTemplate.postForObject("https://api.menuservice.example/rest/menu/find-category-by-id", findCategoryByIdDTO, Category.class);
	}


	//POST - Find Option Group By Option Group Id
	public OptionGroup findOptionGroupById(Integer optionGroupId, Boolean optionGroupActive, Boolean optionGroupArchive) {

		FindOptionGroupByIdDTO findOptionGroupByIdDTO = new FindOptionGroupByIdDTO();
		findOptionGroupByIdDTO.setId(optionGroupId);
		findOptionGroupByIdDTO.setActive(optionGroupActive);
		findOptionGroupByIdDTO.setArchive(optionGroupArchive);
		// Returns the option group the service finds for the id and flags, or null when the
		// response has no body.
		OptionGroup optionGroup = restTemplate.postForObject("https://api.menuservice.example/rest/menu/find-optiongroup-by-id", findOptionGroupByIdDTO,OptionGroup.class);

		return optionGroup;
	}


	public Option findOptionById(Integer optionId, Boolean optionActive, Boolean optionArchive) throws Exception {

		FindOptionByIdDTO findOptionByIdDTO= new FindOptionByIdDTO();
		findOptionByIdDTO.setId(optionId);
		findOptionByIdDTO.setActive(optionActive);
		findOptionByIdDTO.setArchive(optionArchive);
		// Declares throws Exception, but the only failures come from the RestTemplate call.
		Option option = restTemplate.postForObject("https://api.menuservice.example/rest/menu/find-option-by-id",findOptionByIdDTO, Option.class);

		return option;
	}


	public Option findParentOptionByOptionGroupId(Integer optioGroupId, Boolean parentOptionActive, Boolean parentOptionArchive) {

		FindParentOptionByOptionGroupIdDTO findParentOptionByOptionGroupIdDTO = new FindParentOptionByOptionGroupIdDTO();
		findParentOptionByOptionGroupIdDTO.setOptioGroupId(optioGroupId);
		findParentOptionByOptionGroupIdDTO.setParentOptionActive(parentOptionActive);
		findParentOptionByOptionGroupIdDTO.setParentOptionArchive(parentOptionArchive);
		// Sends the option group id with flags named for the parent option and returns that parent
		// as an Option.
		return restTemplate.postForObject("https://api.menuservice.example/rest/menu/find-parentoption-by-optiongroupid", findParentOptionByOptionGroupIdDTO, Option.class);
	}


	//POST - Find Menus By Branch Id
	public Collection<Menu> findMenusByBranchId(Integer branchId, Boolean menuActive, Boolean menuArchive) {

		FindMenusByBranchIdDTO findMenusByBranchIdDTO = new FindMenusByBranchIdDTO();
		findMenusByBranchIdDTO.setBranchId(branchId);
		findMenusByBranchIdDTO.setMenuActive(menuActive);
		findMenusByBranchIdDTO.setMenuArchive(menuArchive);
		// Unlike the GET overload of findMenuByBranchId, the active and archive flags are chosen
		// by the caller here; the array response becomes a fixed-size list.
		Menu[] menus = restTemplate.postForObject("https://api.menuservice.example/rest/menu/find-menus-by-branchid",  findMenusByBranchIdDTO,Menu[].class);

		return Arrays.asList(menus);
	}

	public DataTablesResponse<Menu> findMenusByBranchIdWithLimit(Integer branchId, Boolean menuActive, Boolean menuArchive, DataTablesRequest dataTablesRequest) {

		FindMenusByBranchIdWithLimitDTO findMenusByBranchIdWithLimitDTO = new FindMenusByBranchIdWithLimitDTO();
		findMenusByBranchIdWithLimitDTO.setBranchId(branchId);
		findMenusByBranchIdWithLimitDTO.setMenuActive(menuActive);
		findMenusByBranchIdWithLimitDTO.setMenuArchive(menuArchive);
		findMenusByBranchIdWithLimitDTO.setDataTablesRequest(dataTablesRequest);

		// exchange with a ParameterizedTypeReference is needed because DataTablesResponse<Menu> is
		// generic and cannot be passed as a plain Class to postForObject. The DataTablesRequest
		// travels inside the DTO alongside the branch filter.
		return restTemplate.exchange("https://api.menuservice.example/rest/menu/find-menus-by-branchid-with-limit", HttpMethod.POST, new HttpEntity<FindMenusByBranchIdWithLimitDTO>(findMenusByBranchIdWithLimitDTO), new ParameterizedTypeReference<DataTablesResponse<Menu>>() {}).getBody();
	}

	//POST - Find Menu Name Id By Branch Id
	public Map<Integer,String> findMenuIdNamesByBranchId(Integer branchId, Boolean menuActive, Boolean menuArchive) {
		FindMenuIdNamesByBranchIdDTO findMenuIdNamesByBranchIdDTO = new FindMenuIdNamesByBranchIdDTO();
		findMenuIdNamesByBranchIdDTO.setBranchId(branchId);
		findMenuIdNamesByBranchIdDTO.setMenuActive(menuActive);
		findMenuIdNamesByBranchIdDTO.setMenuArchive(menuArchive);

		// The anonymous ParameterizedTypeReference subclass keeps the Map<Integer,String> type at
		// runtime, so the JSON object keys are converted to Integer when the body is read.
		return restTemplate.exchange("https://api.menuservice.example/rest/menu/find-menuidnames-by-branchid", HttpMethod.POST, new HttpEntity<FindMenuIdNamesByBranchIdDTO>(findMenuIdNamesByBranchIdDTO), new ParameterizedTypeReference<Map<Integer,String>>() {}).getBody();
	}
	
}
