/*
 * Collects the options applied when a session starts: a new-user flag, a UI locale, an optional
 * lifetime value, tags and key-value pairs. Setters mutate this instance and return it for
 * chaining. notifyStartSession uses an empty builder when given null and hands the builder to
 * SessionStartTask.
 */
package com.dormevo.api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SessionConfigurationBuilder {
	private Set<String> tags = new HashSet<String>();
	private Map<String, String> keyValues = new HashMap<String, String>();
	private boolean newUserFlag;
	private Locale uiLocale;
	/**
	 * Boxed so that "never set" stays null, unlike newUserFlag, which defaults to false.
	 */
	private Float rmtLifetimeValue;

	public SessionConfigurationBuilder withNewUserFlag(boolean newUserFlag) {
		this.newUserFlag = newUserFlag;
		return this;
	}
	
	/**
	 * Locale strings are split the same way as in DormeVo.startService, e.g. "en-us"
	 * becomes language "en", country "US". Passing null clears any locale set earlier.
	 */
	public SessionConfigurationBuilder withUiLocale(Locale uiLocale) {
		if (uiLocale != null) {
			String localeString = uiLocale.toString();
			String regex = "(.*)[-_\\s\\|](.*)";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(localeString);
			
			if(matcher.find()) {
				uiLocale = new Locale(matcher.group(1), matcher.group(2).toUpperCase(Locale.ENGLISH));
			}
		}
		this.uiLocale = uiLocale;
		return this;
	}
	
	public SessionConfigurationBuilder withRmtLifetimeValue(float rmtLifetimeValue) {
		this.rmtLifetimeValue = rmtLifetimeValue;
		return this;
	}
	
	/**
	 * Tags and key values accumulate across calls rather than replacing earlier ones; null input
	 * is ignored.
	 */
	public SessionConfigurationBuilder withTags(Set<String> tags) {
		if (tags != null) {
			this.tags.addAll(tags);
		}
		return this;
	}
	
	public SessionConfigurationBuilder withKeyValues(Map<String, String> keyValues) {
		if (keyValues != null) {
			this.keyValues.putAll(keyValues);
		}
		return this;
	}

	public Locale getUiLocale() {
		return uiLocale;
	}

	public boolean isNewUser() {
		return newUserFlag;
	}

	public Float getRmtLifetimeValue() {
		return rmtLifetimeValue;
	}

	/**
	 * Returns the live map, so a caller's changes alter this builder's state.
	 */
	public Map<String, String> getKeyValues() {
		return keyValues;
	}

	public Set<String> getTags() {
		return tags;
	}

	@Override
	public String toString() {
		return "SessionConfigurationBuilder{" +
				"newUserFlag=" + newUserFlag +
				", uiLocale=" + uiLocale +
				", rmtLifetimeValue=" + rmtLifetimeValue +
				", tags=" + tags +
				", keyValues=" + keyValues +
				'}';
	}
}
