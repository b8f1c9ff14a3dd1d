package com.adventnet.wms.servercommon.mitigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Holds the mitigation rules pushed by the admin (DC, "_mitigationconf" or grid operation 8): a
 * list of rules, each a map of settings. A new conf replaces the old one as a whole; an empty
 * list clears all rules.
 */
public class MitigationEngine {

	private static final Logger LOGGER = Logger.getLogger(MitigationEngine.class.getName());
	private static volatile List<Map<String, String>> rules = Collections.emptyList();

	/**
	 * Installs the rules. A null or empty rule makes the whole conf invalid: false is returned and
	 * the rules in force stay.
	 */
	public static boolean initialise(List<Map<String, String>> conf) {
		if (conf == null) {
			LOGGER.severe("NS--> mitigation conf is null; keeping " + rules.size() + " rules");
			return false;
		}
		List<Map<String, String>> newRules = new ArrayList<Map<String, String>>();
		for (Map<String, String> rule : conf) {
			if (rule == null || rule.isEmpty()) {
				LOGGER.severe("NS--> invalid (empty) mitigation rule in " + conf + "; keeping " + rules.size() + " rules");
				return false;
			}
			newRules.add(Collections.unmodifiableMap(new HashMap<String, String>(rule)));
		}
		rules = Collections.unmodifiableList(newRules);
		LOGGER.info("NS--> mitigation conf updated. rules=" + rules);
		return true;
	}
}
