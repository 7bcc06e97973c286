package edu.ucla.loni.ida.satellite.client;

/**
 * Holds a collection of IdaSeries objects.
 */
public class IdaCollection {
	
	private int _id;
	private String _name;
	private IdaSeries[] _series;
	
	public IdaCollection(int id, String name, IdaSeries[] series) {
		_id = id;
		_name = name;
		_series = series;
	}

	/**
	 * @return  The collection name.
	 */
	public String getName() {
		return _name;
	}

	/**
	 * @return  The collection ID.
	 */
	public int getId() {
		return _id;
	}

	/**
	 * @return  A copy of the array of series objects.
	 */
	public IdaSeries[] getSeries() {
		return _series.clone();
	}

}
