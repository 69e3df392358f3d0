/*
 * Keeps the largest items added, up to a set count, in a min-heap whose head is the smallest kept
 * one; getRanking copies them into a list sorted largest first.
 */
package pl.lorratec.explorer.SpaceAnalysis;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

public class Ranking<T extends Comparable<T>> {
	
	private List<T> sorted;
	private PriorityQueue<T> data;
	private int maxSize;
	private T lowest;
	
	public Ranking(int size){
		data = new PriorityQueue<T>(size);
		maxSize = size;
	}
	
	public Ranking(PriorityQueue<T> data){
		this.data = data;
		lowest = data.peek();
	}
	
	/**
	 * Example: at capacity 3 holding 5, 7 and 9, adding 6 evicts 5, while adding 4 returns false.
	 */
	public boolean add(T object){
		if (data.size() == maxSize){
			if (lowest.compareTo(object) >= 0) return false;
			data.poll();
		}
		data.add(object);
		lowest = data.peek();
		return true;
	}
	
	public int getSize(){
		return data.size();
	}
	
	public int getMaxSize(){
		return maxSize;
	}
	
	/**
	 * Returns null until getRanking has built the list.
	 */
	public T getItem(int position){
		return sorted != null ? sorted.get(position) : null;
	}
	
	@SuppressWarnings("unchecked")
	public List<T> getRanking(){
		if (sorted == null){
			sorted = (List<T>) (List<?>) Arrays.asList(data.toArray());
			Collections.sort(sorted, Collections.reverseOrder());
		}
		return sorted;
	}


}
