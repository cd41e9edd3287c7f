/*
 * Serialises the single enabled flag to one byte with DataOutputStream and reads it back with
 * DataInputStream. fromBytes expects bytes produced by toBytes, and stream errors are rethrown to
 * the caller.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

final class SoundSetting {
	
	boolean enabled;
	
	public final byte[] toBytes() throws Exception {

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(stream);
		try {

			output.writeBoolean(enabled);

			output.flush();
			byte[] bytes = stream.toByteArray();
			output.close();
			stream.close();

			return bytes;
		} catch (Exception e) {
			throw e;
		}

	}
	
	public final void fromBytes(byte[] data) throws Exception {

		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(stream);
		try {

			// An empty array throws EOFException here and leaves enabled unchanged.
			enabled = input.readBoolean();

			input.close();
			stream.close();
		} catch (Exception e) {
			throw e;
		}

	}

}
