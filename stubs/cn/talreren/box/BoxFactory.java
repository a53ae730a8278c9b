// Stand-in for the maker's framework (cn.talreren.box), which no registry serves.
package cn.talreren.box;

public class BoxFactory {
	private static final Box box = new Box();

	public static Box getBox() {
		return box;
	}
}
