/*
 * An ArrayList that serializes itself as an int count followed by each item's own externalized
 * fields, with no per-item class marker. readExternal creates items from the class given at
 * construction, so each item comes back as that class and needs a public no-argument constructor.
 * Subclasses supply the list's own no-argument constructor, which serialization requires.
 */
package ru.yandex.afisha.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class ExternalizableArrayList<T extends Externalizable> extends ArrayList<T> implements Externalizable {

	private static final long serialVersionUID = 8646116629736573514L;
	
	private Class<T> itemClass;

	public ExternalizableArrayList(Class<T> itemClass) {
		super();
		this.itemClass = itemClass;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Clearing first makes reading replace the contents rather than append to them.
		clear();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			try {
				T item = itemClass.newInstance();
				item.readExternal(in);
				add(item);
			} catch (Exception e) {
				// Any failure, including one during instantiation, becomes an IOException that
				// carries only the message text.
				throw new IOException(e.getMessage());
			}
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(size());
		for (T item : this) {
			item.writeExternal(out);
		}
	}	
}
