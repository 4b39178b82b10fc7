/*
 * Static helpers give sets index-based access by walking their iteration order, and build new
 * lists for copying, union and intersection; only RemoveAt changes its input.
 */
package com.welnemex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class CollectionUtility
{
	/**
	 * Returns null instead of throwing when object is of another type, and also for a null object,
	 * since isInstance(null) is false.
	 */
	public static <T> T as(Class<T> intendedClass, Object object) {
		return  intendedClass.isInstance(object)? intendedClass.cast(object)
		        : null;
	}

	/**
	 * Positions follow the set's iterator order, so they are only stable for ordered sets; -1 when
	 * absent, and a null element in the set throws on equals.
	 */
	public static int IndexOf(Set<? extends Object> set, Object o) {
		int position = 0;
		for (Object element : set) {
			if (element.equals(o))
				return position;
			position++;
		}
		return -1;

	}

	/**
	 * Returns the stored instance equal to o, which can be a different object from o; null when
	 * none matches.
	 */
	public static <T> T GetElement(Set<T> set, T o) {
		for (T element : set) {
			if (element.equals(o))
				return element;

		}
		return null;

	}

	/**
	 * A negative or too large index walks the whole set and gives null.
	 */
	public static <T> T ElementAt(Set<T> set, int index) {
		int position = 0;
		for (T element : set) {
			if (position == index)
				return element;
			position++;
		}
		return null;

	}

	/**
	 * Removes through the iterator, so the set must support Iterator.remove; index 1 on a set
	 * iterating a, b, c removes and returns b.
	 */
	public static <T> T RemoveAt(Set<T> set, int index) {
		int position = 0;
		for (Iterator<T> iter = set.iterator(); iter.hasNext();) {
			T element = iter.next();
			if (position == index) {
				iter.remove();
				return element;
			}
			position++;
		}
		return null;

	}

	/**
	 * Builds a new LinkedList in the source's iteration order; the elements themselves are shared.
	 */
	public static <E, T extends Iterable<E>> List<E> Copy(T source) {
		List<E> copyOf = new LinkedList<E>();
		for (Iterator<E> it = source.iterator(); it.hasNext();)
			copyOf.add(it.next());
		return copyOf;
	}
	/**
	 * Duplicates collapse through the HashSet, so the result order follows hashing, not the
	 * inputs.
	 */
	public static <E> Collection<E>  union(Collection<E> list1, Collection<E> list2) {
        Set<E> set = new HashSet<E>();

        set.addAll(list1);
        set.addAll(list2);

        return new ArrayList<E>(set);
	}
	public static <E> List<E> toList(E[] array)
	{
		List<E> elements = new ArrayList<E>();
		for(E item : array)
		{
			elements.add(item);
		}
		return elements;
	}
	/**
	 * Keeps collection1's order and duplicates: [a, a, b] with {a} gives [a, a].
	 */
	public static<E> Collection<E> intersection(Collection<E> collection1, Set<E> collection2)
	{
		List<E>  list = new ArrayList<E>();
		for(E el: collection1)
		{
			if(collection2.contains(el))
				list.add(el);
		}
		
		return list;
	}
	  public static<E> Collection<E> intersection(Collection<E> collection1, Collection<E> collection2)
	  {
		List<E>  list = new ArrayList<E>();
		for(E el: collection1)
		{
			if(collection2.contains(el))
				list.add(el);
		}
		
		return list;
		  
	  }
}
