package kicc.msr.core;

/**
 * RecordTask 가 읽은 샘플 한 덩어리. RecordTask 는 같은 버퍼를 다시 읽어 쓰므로 읽힌 만큼 복사해 두고,
 * blockSize(2의 거듭제곱) 길이로 0 을 채워 FFT 한 크기 스펙트럼을 돌려준다.
 */
public class DataBlock {
	private double[] block;
	private int blockSize;

	public DataBlock(short[] buffer, int blockSize, int bufferReadSize) {
		this.blockSize = blockSize;
		this.block = new double[blockSize];

		// read() 의 오류값(음수)은 빈 블럭
		int n = Math.min(Math.min(bufferReadSize, blockSize), buffer.length);
		for (int i = 0; i < n; i++) {
			block[i] = buffer[i];
		}
	}

	/**
	 * 0 ~ blockSize/2 구간의 크기 스펙트럼. 칸 i 의 주파수는 i * 샘플링주파수 / blockSize.
	 */
	public Spectrum FFT() {
		double[] re = block.clone();
		double[] im = new double[blockSize];

		// 비트 역순 정렬
		for (int i = 1, j = 0; i < blockSize; i++) {
			int bit = blockSize >> 1;
			for (; (j & bit) != 0; bit >>= 1) {
				j ^= bit;
			}
			j ^= bit;
			if (i < j) {
				double t = re[i]; re[i] = re[j]; re[j] = t;
			}
		}

		for (int len = 2; len <= blockSize; len <<= 1) {
			double ang = -2 * Math.PI / len;
			for (int i = 0; i < blockSize; i += len) {
				for (int k = 0; k < len / 2; k++) {
					double wr = Math.cos(ang * k), wi = Math.sin(ang * k);
					int a = i + k, b = i + k + len / 2;
					double xr = re[b] * wr - im[b] * wi;
					double xi = re[b] * wi + im[b] * wr;
					re[b] = re[a] - xr; im[b] = im[a] - xi;
					re[a] += xr; im[a] += xi;
				}
			}
		}

		double[] magnitude = new double[blockSize / 2 + 1];
		for (int i = 0; i < magnitude.length; i++) {
			magnitude[i] = Math.sqrt(re[i] * re[i] + im[i] * im[i]);
		}
		return new Spectrum(magnitude);
	}
}
