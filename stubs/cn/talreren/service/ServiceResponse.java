// Stand-in for the maker's framework (cn.talreren.service), which no registry serves.
package cn.talreren.service;

public class ServiceResponse {
}
