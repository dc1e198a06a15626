package kicc.msr.core;

import android.os.AsyncTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * RecordTask 가 큐에 넣은 DataBlock 마다 DTMF 키(0-9 * # A-D, 없으면 ' ')를 찾아
 * MicMsrManager.isStarted() 인 동안 controller.keyReady 로 넘긴다.
 */
public class RecognizerTask extends AsyncTask<Void, Object, Void> {

	MicMsrManager controller;
	BlockingQueue<DataBlock> blockingQueue;
	Recognizer recognizer;

	int frequency = 16000; // RecordTask 의 샘플링 주파수

	// DTMF 저역 / 고역 주파수와 키 배열 (행: 저역, 열: 고역)
	static final int[] LOW_FREQ = { 697, 770, 852, 941 };
	static final int[] HIGH_FREQ = { 1209, 1336, 1477, 1633 };
	static final char[][] KEYS = {
		{ '1', '2', '3', 'A' },
		{ '4', '5', '6', 'B' },
		{ '7', '8', '9', 'C' },
		{ '*', '0', '#', 'D' } };

	public RecognizerTask(MicMsrManager controller, BlockingQueue<DataBlock> blockingQueue) {
		this.controller = controller;
		this.blockingQueue = blockingQueue;
		this.recognizer = new Recognizer();
	}

	@Override
	protected Void doInBackground(Void... params) {
		while (MicMsrManager.isStarted()) {
			try {
				// 정지 후에는 루프를 빠져나오도록 대기시간을 둔다
				DataBlock dataBlock = blockingQueue.poll(100, TimeUnit.MILLISECONDS);
				if (dataBlock == null)
					continue;

				Spectrum spectrum = dataBlock.FFT();
				spectrum.normalize();

				char key = recognizer.getRecognizedKey(getKey(spectrum));
				if (MicMsrManager.isStarted())
					controller.keyReady(key);
			} catch (InterruptedException e) {
				break;
			}
		}
		return null;
	}

	/**
	 * 정규화된 스펙트럼에서 각 군의 가장 센 주파수를 고른다. 두 군 모두 뚜렷한 봉우리
	 * (0.3 이상, 같은 군의 다음 값의 두 배 이상)가 있어야 키가 된다.
	 */
	char getKey(Spectrum spectrum) {
		int low = strongest(spectrum, LOW_FREQ);
		int high = strongest(spectrum, HIGH_FREQ);
		if (low < 0 || high < 0)
			return ' ';
		return KEYS[low][high];
	}

	private int strongest(Spectrum spectrum, int[] freqs) {
		int best = -1;
		double bestValue = 0, second = 0;
		int bins = (spectrum.length() - 1) * 2; // FFT 길이
		for (int i = 0; i < freqs.length; i++) {
			double v = spectrum.get((int) Math.round((double) freqs[i] * bins / frequency));
			if (v > bestValue) {
				second = bestValue;
				bestValue = v;
				best = i;
			} else if (v > second) {
				second = v;
			}
		}
		if (bestValue < 0.3 || second * 2 > bestValue)
			return -1;
		return best;
	}
}
