/*
 * Builds SearchExpression lists from the criteria SearchDialog offers and checks them two ways:
 * with SearchMatcher.isSatisfied against four parsed tracks, and as the UPnP search string for the
 * server. The tracks Dusk, Gale, Galeforce and Breeze come from two artists, and only Breeze has a
 * genre. Matching titles are collected in document order, which the expected lists follow.
 */
package org.solbevo.upnp.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.classes.UPnPFactory;
import org.solbevo.upnp.command.misc.CommandUtil;
import org.solbevo.upnp.ui.server.SearchDialog;

/**
 * Search criteria as SearchDialog combines them: AND binds tighter than OR, both on the client
 * (SearchMatcher) and in the expression sent to the server.
 */
class SearchMatcherTest {
	/**
	 * Indexes 0, 3 and 4 select the criteria that render as dc:title, upnp:artist and upnp:genre;
	 * index 7, used below, renders as dc:date.
	 */
	private static final SearchCriterion TITLE = SearchDialog.CRITERIA[0];
	private static final SearchCriterion ARTIST = SearchDialog.CRITERIA[3];
	private static final SearchCriterion GENRE = SearchDialog.CRITERIA[4];

	/**
	 * A null genre leaves the genre element out entirely, which is what the EXIST and NOTEXIST
	 * checks rest on.
	 */
	private static String track(String title, String artist, String genre) {
		return "<item id=\"" + title + "\" parentID=\"1\" restricted=\"1\"><dc:title>" + title + "</dc:title>"
				+ "<upnp:class>object.item.audioItem.musicTrack</upnp:class><upnp:artist>" + artist + "</upnp:artist>"
				+ (genre == null ? "" : "<upnp:genre>" + genre + "</upnp:genre>") + "</item>";
	}

	private static final String DIDL = "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
			+ " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">"
			+ track("Dusk", "The Testers", null) + track("Gale", "Other Band", null)
			+ track("Galeforce", "The Testers", null) + track("Breeze", "Other Band", "Jazz") + "</DIDL-Lite>";

	/**
	 * The operator is passed as its index in the criterion's own operator list; indexOf gives -1
	 * for an operator the criterion does not list. The value fills both value arguments.
	 */
	private static SearchExpression<Object> expr(LogicalOperator op, SearchCriterion criterion, Operator operator, String value) {
		return new SearchExpression<Object>(op, criterion, List.of(criterion.getOperators()).indexOf(operator), value, value);
	}

	@SafeVarargs
	private static List<String> matches(SearchExpression<Object>... expressions) throws Exception {
		SearchMatcher matcher = new SearchMatcher(List.of(expressions));
		List<String> titles = new ArrayList<>();
		// Every parsed object is tested, and matching titles are kept in order.
		for (IUPnPObject object : UPnPFactory.parseObjects(CommandUtil.correctDIDLHeader(DIDL)))
			if (matcher.isSatisfied(object))
				titles.add(object.getTitle());
		return titles;
	}

	@Test
	void andBindsTighterThanOr() throws Exception {
		SearchExpression<Object> u = expr(LogicalOperator.OR, TITLE, Operator.CONTAINS, "u");
		SearchExpression<Object> gale = expr(LogicalOperator.OR, TITLE, Operator.CONTAINS, "gale");
		SearchExpression<Object> other = expr(LogicalOperator.AND, ARTIST, Operator.CONTAINS, "Other");
		// Grouped as u OR (gale AND Other). Dusk contains "u". Gale contains "gale" regardless of
		// case and is by Other Band. Galeforce fails the artist test, and Breeze matches nothing.
		assertEquals(List.of("Dusk", "Gale"), matches(u, gale, other));
		assertEquals("dc:title contains \"u\" or dc:title contains \"gale\" and upnp:artist contains \"Other\"",
				new SearchMatcher(List.of(u, gale, other)).buildUPnPSearchExpression());

		// Grouped as (Gale AND artist equals "the testers") OR title equals "BREEZE". Galeforce
		// and Breeze match because equality ignores case. Gale fails on the artist, and Dusk fails
		// both branches.
		assertEquals(List.of("Galeforce", "Breeze"), matches(expr(LogicalOperator.OR, TITLE, Operator.CONTAINS, "Gale"),
				expr(LogicalOperator.AND, ARTIST, Operator.EQUALS, "the testers"),
				expr(LogicalOperator.OR, TITLE, Operator.EQUALS, "BREEZE")));
	}

	@Test
	void existenceAndExclusion() throws Exception {
		// Only Breeze carries a genre element.
		assertEquals(List.of("Breeze"), matches(expr(LogicalOperator.OR, GENRE, Operator.EXIST, "")));
		assertEquals(List.of("Dusk", "Gale", "Galeforce"), matches(expr(LogicalOperator.OR, GENRE, Operator.NOTEXIST, "")));
		// CONTAINSNOT also ignores case, so "GALE" excludes both Gale and Galeforce.
		assertEquals(List.of("Dusk", "Breeze"), matches(expr(LogicalOperator.OR, TITLE, Operator.CONTAINSNOT, "GALE")));
		// NOTEXIST is written as "exists false".
		assertEquals("upnp:genre exists false", expr(LogicalOperator.OR, GENRE, Operator.NOTEXIST, "").buildUPnPExpression());
	}

	@Test
	void serverExpressionQuotesValuesAndSpansYears() {
		// Double quotes inside the value are escaped with a backslash within the quoted string.
		assertEquals("dc:title contains \"say \\\"hi\\\"\"", expr(LogicalOperator.OR, TITLE, Operator.CONTAINS, "say \"hi\"").buildUPnPExpression());
		SearchCriterion year = SearchDialog.CRITERIA[7];
		// EQUALS on a year becomes a parenthesised range from the year's first day to its last,
		// both inclusive.
		assertEquals("(dc:date >= \"2021-01-01\" and dc:date <= \"2021-12-31\")", expr(LogicalOperator.OR, year, Operator.EQUALS, "2021").buildUPnPExpression());
		// GREATER compares against the year's last day, so no date inside that year matches.
		assertEquals("dc:date > \"2021-12-31\"", expr(LogicalOperator.OR, year, Operator.GREATER, "2021").buildUPnPExpression());
		// inclusive bounds cover the whole year
		assertEquals("dc:date <= \"2021-12-31\"", expr(LogicalOperator.OR, year, Operator.LESSEQUALS, "2021").buildUPnPExpression());
		assertEquals("dc:date >= \"2021-01-01\"", expr(LogicalOperator.OR, year, Operator.GREATEREQUALS, "2021").buildUPnPExpression());
	}
}
