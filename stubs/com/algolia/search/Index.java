/*
 * Stand-in for the offline search SDK, which no registry serves. An index of entries, each some
 * text, tags and the caller's data, kept in one file. A search matches each query word against
 * the start of a word of an entry's text, ignoring case; hits keep the order the entries were
 * added in.
 */
package com.algolia.search;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Index<T extends Serializable> {

	private static final String WORD_SEPARATORS = "[^\\p{L}\\p{N}]+";

	private static class Entry implements Serializable {
		private static final long serialVersionUID = 1L;

		final Serializable userData;
		final List<String> words;
		final List<String> tags;

		Entry(Serializable userData, List<String> words, List<String> tags) {
			this.userData = userData;
			this.words = words;
			this.tags = tags;
		}
	}

	private final ArrayList<Entry> entries;

	public Index() {
		entries = new ArrayList<>();
	}

	private Index(ArrayList<Entry> entries) {
		this.entries = entries;
	}

	public void addEntry(T userData, String text, String... tags) {
		entries.add(new Entry(userData, words(text), Arrays.asList(tags)));
	}

	public void save(File file) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(entries);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends Serializable> Index<T> open(File file) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return new Index<>((ArrayList<Entry>) in.readObject());
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException("Not an index: " + file, e);
		}
	}

	@SuppressWarnings("unchecked")
	public SearchResult<T> search(SearchQuery query) {
		List<String> queryWords = words(query.text);
		List<Hit<T>> hits = new ArrayList<>();
		int matched = 0;
		for (Entry entry : entries) {
			if (matched >= query.maxHitsToRetrieve || hits.size() >= query.count)
				break;
			if (!entry.tags.containsAll(query.tagFilters) || !matches(entry.words, queryWords))
				continue;
			if (matched++ >= query.offset)
				hits.add(new Hit<>((T) entry.userData));
		}
		return new SearchResult<>(hits);
	}

	private static boolean matches(List<String> words, List<String> queryWords) {
		for (String queryWord : queryWords) {
			boolean found = false;
			for (String word : words) {
				found |= word.startsWith(queryWord);
			}
			if (!found)
				return false;
		}
		return true;
	}

	private static List<String> words(String text) {
		List<String> words = new ArrayList<>();
		for (String word : text.toLowerCase(Locale.ROOT).split(WORD_SEPARATORS)) {
			if (!word.isEmpty())
				words.add(word);
		}
		return words;
	}
}
