package com.obnovo.pathbuilder;

import java.security.cert.CertPath;
import java.security.cert.PolicyNode;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Renders the long text report as a list of lines.
 */
public class PathbuilderReport {
	private X509Certificate anchor;
	private CertPath certPath;
	private Date pathDate;
	private HashMap<String, ValidationResultRecord> results;
	private String error;
	private ArrayList<String> reportOutput;
	
	// Constructor. Create a report with a path, the results of all 3 validations types, and metadata
	public PathbuilderReport(X509Certificate anchor, CertPath certPath, Date pathDate, HashMap<String, ValidationResultRecord> results) {
		this.anchor = anchor;
		this.certPath = certPath;
		this.results = results;
		this.pathDate = pathDate;
		this.error = null;
		this.reportOutput = new ArrayList<>();
	}
	
	// Constructor if the program failed. This is an error condition where all outputs are nulled except error.
	public PathbuilderReport(String error) {
		this.anchor = null;
		this.certPath = null;
		this.results = null;
		this.pathDate = null;
		this.error = error;
		this.reportOutput = new ArrayList<>();
	}
	
	// Build the full text report.
	protected ArrayList<String> getReport() {
		// Each call appends to the same list, so a second call repeats the report.
		this.reportOutput.add("===================================================");
		this.reportOutput.add("PATH BUILDING REPORT");
		this.reportOutput.add("===================================================");
		
		if(this.error != null) {
			this.reportOutput.add("Error building or validating Path");
		}
		
		this.reportOutput.add("Path Validation");
		
		if (this.certPath == null) {
			this.reportOutput.add("Certificate Path could not be built.");
		} else {
			this.reportOutput.add("Certificate Path Successfully Built");
			this.reportOutput.add("Certification Path:");
			// Index 0 is the end-entity certificate, followed by each issuer toward the anchor.
			// For example, a three-certificate path prints [0] to [2], and the anchor gets [3].
			X509Certificate[] pathCertificates = this.certPath.getCertificates().toArray(new X509Certificate[0]);
			int counter = 0;
			
			for(X509Certificate cert : pathCertificates) {
				this.reportOutput.add("[" + counter + "] " + cert.getSubjectX500Principal());
				counter++;
			}
			
			// Add the trust anchor
			this.reportOutput.add("[" + counter + "] " + this.anchor.getSubjectX500Principal());			
			this.reportOutput.add("===================================================");
			
			this.reportOutput.add("Validation Date set to: " + this.pathDate);

			this.reportOutput.add("===================================================");
			
			// Process policies and add to array list
			ArrayList<ArrayList<String>> pathPolicies = new ArrayList<ArrayList<String>>();
			this.reportOutput.add("\n##### Mapped Common Policies #####");
			// Policies are taken only from the no-revocation run. None are mapped when that run gave no
			// result, or when the path's certificates carry no policies and the tree is null.
			PolicyNode rootNode = this.results.get("noCheck").noResult() ? null : this.results.get("noCheck").result().getPolicyTree();
			Iterator<? extends PolicyNode> issuerPolicies = (rootNode == null) ? Collections.emptyIterator() : rootNode.getChildren();
			
			while(issuerPolicies.hasNext()) {
				PolicyNode issuerPolicy = issuerPolicies.next();
				ArrayList<String> policies = ProcessPolicyTree.process(issuerPolicy, new ArrayList<String>(List.of(issuerPolicy.getValidPolicy())));
				pathPolicies.add(policies);
			}

			for(ArrayList<String> path : pathPolicies) {
				if(path.size() > 0) {
					// Each list starts with the branch's own policy in the anchor's (Common) domain,
					// followed by a pre-order walk below it; its last entry is the final one visited.
					this.reportOutput.add("Common Policy OID " + path.get(0) + " maps to Issuer OID " + path.get(path.size() - 1));	
				}
			}
			
			
			
			this.reportOutput.add("===================================================");
			this.reportOutput.add("\nRevocation Check:");
			
			// PASSED means that the validation gave a result; a missing record or an error is FAILED.
			if(results.get("ocspFirst") == null || results.get("ocspFirst").noResult()) {				
				this.reportOutput.add("OCSP FIRST CHECK: FAILED");
			} else {
				this.reportOutput.add("OCSP FIRST CHECK: PASSED");
			}
			
			if(results.get("crlOnly") == null || results.get("crlOnly").noResult()) {				
				this.reportOutput.add("CRL ONLY CHECK: FAILED");
			} else {
				this.reportOutput.add("CRL ONLY CHECK: PASSED");
			}
		}
		
		return this.reportOutput;
	}
}
