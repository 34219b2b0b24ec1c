/**
 * Two constant int sequences, readable by any class that implements or names this interface.
 */
public interface LookupTables {

	public static final int SEQUENCE_A[] = {
		0, 1, 2, 3, 8, 4
	};
	
	public static final int SEQUENCE_B[] = {
		0, 2, 3, 4, 8, 5, 6
	};
}
