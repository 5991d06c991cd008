import java.util.StringTokenizer;

/**
 * One level, read from an applet parameter: the ghost count, then the grid's cell codes row by
 * row, one digit a cell, with white space between the count and the rows.
 */
class CLevelData {
	int[] mData;
	int mNumGhosts;

	CLevelData(String s, CPac game) {
		StringTokenizer st = new StringTokenizer(s);
		mNumGhosts = Integer.parseInt(st.nextToken());

		mData = new int[game.mGridWidth*game.mGridHeight];
		int p = 0;
		while (st.hasMoreTokens()) {
			String row = st.nextToken();
			for (int i=0; i<row.length(); i++) {
				mData[p++] = row.charAt(i)-'0';
			}
		}
	}
}
