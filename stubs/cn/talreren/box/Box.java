// Stand-in for the maker's framework (cn.talreren.box), which no registry serves.
package cn.talreren.box;

public class Box extends AbstractBox {
}
