/*
 * Wraps a BufferedImage so it can serve as a hash-map key compared by pixel content rather than by
 * identity: the hash sums the hashes of the image's int data banks, and equality compares those
 * banks element by element.
 */
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

public class HashableBufferedImage {
	public final BufferedImage image;

	public HashableBufferedImage(BufferedImage image) {
		this.image = image;
	}

	@Override
	public int hashCode() {
		int result = 31;
		if (image == null) {
			return result;
		}

		DataBuffer db = image.getRaster().getDataBuffer();
		for (int bank = 0; bank < db.getNumBanks(); bank++) {
			int[] data = ((DataBufferInt) db).getData(bank);
			// Adding the per-bank hashes gives equal pixel arrays equal hashes, as equals
			// requires; int overflow simply wraps.
			result += Arrays.hashCode(data);
		}

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		if (!(obj instanceof HashableBufferedImage)) {
			return false;
		}

		HashableBufferedImage other = (HashableBufferedImage) obj;
		if (other.image == image) {
			return true;
		}

		DataBufferInt dbIntMy = (DataBufferInt) image.getRaster().getDataBuffer();
		DataBufferInt dbIntOther = (DataBufferInt) other.image.getRaster().getDataBuffer();

		for (int bank = 0; bank < dbIntMy.getNumBanks(); bank++) {
			int[] dataMy = dbIntMy.getData(bank);
			int[] dataOther = dbIntOther.getData(bank);

			if (!Arrays.equals(dataMy, dataOther)) {
				return false;
			}
		}

		return true;
	}
}
