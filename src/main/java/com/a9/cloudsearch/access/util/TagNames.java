package com.a9.cloudsearch.access.util;

/**
 * JSON Keys
 * 
 */
public enum TagNames {
	
	Version("Version"),
	
	Id("Id"),
	
	Statement("Statement"),
	
	Sid("Sid"),
	
	Effect("Effect"),
	
	Action("Action"),
	
	Resource("Resource"),
	
	Condition("Condition"),
	
	/* The only ip condition we will support is IpAddress */
	IpAddress("IpAddress"),
	
	/* We will support only source ip filtering (aws:SourceIp) */
	AwsSrcIp("aws:SourceIp"),
	
	Principal("Principal"),
	
	PrincipalTypeAWS("AWS"),
	
	WildCard("*");
 
    /**
     * The JSON key usually equals the constant name. AwsSrcIp differs because "aws:SourceIp" is
     * not a valid Java identifier.
     */
    private final String tagName;
 
    private TagNames(String tagName) {
        this.tagName = tagName;
    }
 
    public String tagName() {
        return this.tagName;
    }
    
}
