/*
 * Checks helper code with JUnit: CollectionUtility's index, lookup, removal, cast, copy,
 * intersection and union calls on an insertion-ordered set and a list; the order Collections.sort
 * gives EmissivityEntity values; and how ChromaBatch, parsed by Gson, and ChromaBatchWebDetails
 * take a lookup table file name from a URL or a local file. Each test builds its own inputs, so no
 * state passes between them.
 */
package com.welnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.gson.Gson;
import com.welnemex.framework.web.chroma.ChromaBatch;
import com.welnemex.framework.web.chroma.ChromaBatchWebDetails;
import com.welnemex.framework.web.therma.EmissivityEntity;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The helpers a NODE app calls beside the node: collections, emissivity tables, lookup table files. */
public class HelpersTest {
    @Test
    public void collectionUtility() {
        // new String gives an object equal to "b" but not identical to the literal, so assertSame
        // on the line below shows GetElement returns the stored element rather than the argument.
        String b = new String("b");
        // LinkedHashSet keeps the order a, b, c, which every index-based check here depends on.
        Set<String> set = new LinkedHashSet<>(Arrays.asList("a", b, "c"));
        assertEquals(1, CollectionUtility.IndexOf(set, "b"));
        assertEquals(-1, CollectionUtility.IndexOf(set, "x"));
        assertSame(b, CollectionUtility.GetElement(set, "b"));
        assertNull(CollectionUtility.GetElement(set, "x"));
        assertEquals("c", CollectionUtility.ElementAt(set, 2));
        // Index 3 is one past the end of the three elements, and it gives null rather than an
        // exception; RemoveAt below does the same.
        assertNull(CollectionUtility.ElementAt(set, 3));
        assertNull(CollectionUtility.RemoveAt(set, 3));
        // Removing index 1 returns "b" and leaves the set as a, c.
        assertEquals("b", CollectionUtility.RemoveAt(set, 1));
        assertEquals("[a, c]", set.toString());
        assertEquals("x", CollectionUtility.as(String.class, "x"));
        // as gives null when the value is not an instance of the class.
        assertNull(CollectionUtility.as(Integer.class, "x"));

        List<String> list = CollectionUtility.toList(new String[] {"c", "d", "c"});
        assertEquals(list, CollectionUtility.Copy(list));
        // The list's elements that the set holds are kept with their duplicates: c, d, c against
        // a, c gives c, c.
        assertEquals(Arrays.asList("c", "c"), CollectionUtility.intersection(list, set));
        assertEquals(Arrays.asList("d"), CollectionUtility.intersection(list, (Collection<String>) Arrays.asList("d", "e")));
        // c, d, c joined with a, c holds a, c and d, and the size check below shows each one
        // appears only once.
        assertEquals(new HashSet<>(Arrays.asList("a", "c", "d")), new HashSet<>(CollectionUtility.union(list, set)));
        assertEquals(3, CollectionUtility.union(list, set).size());
    }

    @Test
    public void emissivityOrdersByTitleThenValue() {
        // The two Brick entries share a title, so the value decides: 0.9 sorts before 0.93.
        List<EmissivityEntity> table = new ArrayList<>(Arrays.asList(new EmissivityEntity("Steel", 0.1),
                new EmissivityEntity("Brick", 0.93f), new EmissivityEntity("Brick", 0.9)));
        Collections.sort(table);
        assertEquals("[Brick, Brick, Steel]", table.toString());
        assertEquals(0.9, table.get(0).getValue());
        // values compare as float, two null values are equal, and a non-entity compares as equal
        assertEquals(0, new EmissivityEntity("Water", 0.95).compareTo(new EmissivityEntity("Water", 0.95f)));
        assertEquals(0, new EmissivityEntity("Brick", null).compareTo(new EmissivityEntity("Brick", null)));
        assertEquals(0, table.get(2).compareTo("Steel"));
    }

    @Test
    public void lookupTableFileNames() {
        // The trailing slash is dropped, and the last path segment becomes the file name.
        ChromaBatch batch = new Gson().fromJson("{\"lookup_table_url\": \"https://chromaapi.example/luts/lut_7.csv/\"}", ChromaBatch.class);
        assertEquals("lut_7.csv", batch.getLocalFileName());
        assertEquals("lut_3.csv", new ChromaBatchWebDetails(3, "https://chromaapi.example/luts/lut_3.csv", null, "CR1", 2.1f).getFileName());
        // With a local file and no URL, the name comes from the file.
        assertEquals("lut_4.csv", new ChromaBatchWebDetails(4, null, "CR1", 2.1f, new File("/data/luts/lut_4.csv")).getFileName());
    }
}
