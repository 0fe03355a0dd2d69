package tallaro.bsp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

/**
 * A message sent from one BSP process to another. The content travels serialized, so that the
 * workers that pass it on need not know the program's classes; the receiving process reads it
 * with the program's class loader.
 */
public class Message implements Serializable {
	private static final long serialVersionUID = 1L;

	private int sender;
	private byte[] data;

	public Message(int sender, Serializable content) throws IOException {
		this.sender = sender;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(content);
		out.close();
		data = bytes.toByteArray();
	}

	/** the pid of the process that sent this message */
	public int getSender() {
		return sender;
	}

	/** the content, read with the class loader of the calling thread */
	public Serializable getContent() throws IOException, ClassNotFoundException {
		final ClassLoader loader = Thread.currentThread().getContextClassLoader();
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				try {
					return Class.forName(desc.getName(), false, loader);
				} catch (ClassNotFoundException e) {
					return super.resolveClass(desc);
				}
			}
		};
		try {
			return (Serializable) in.readObject();
		} finally {
			in.close();
		}
	}
}
