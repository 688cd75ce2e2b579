package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Wszystkie k-elementowe kombinacje liczb 0..n-1 w porzadku leksykograficznym, np. dla n = 4 i
 * k = 2: {0,1}, {0,2}, {0,3}, {1,2}, {1,3}, {2,3}. Kombinacje sa wyliczane po kolei, bez
 * zapamietywania calej listy; kazda jest nowa tablica.
 */
public class CombinationGenerator implements Iterable<int[]>
{
	private final int n;
	private final int k;

	public CombinationGenerator(int n, int k)
	{
		this.n = n;
		this.k = k;
	}

	@Override
	public Iterator<int[]> iterator()
	{
		return new Iterator<int[]>() {
			// nastepna kombinacja do zwrocenia, null gdy juz nie ma
			private int[] next = (k < 0 || k > n) ? null : first();

			private int[] first()
			{
				int[] a = new int[k];
				for (int i = 0; i < k; i++) {
					a[i] = i;
				}
				return a;
			}

			@Override
			public boolean hasNext()
			{
				return next != null;
			}

			@Override
			public int[] next()
			{
				if (next == null) {
					throw new NoSuchElementException();
				}
				int[] current = next.clone();
				// przesuniecie najdalszej pozycji, ktora jeszcze moze rosnac
				int i = k - 1;
				while (i >= 0 && next[i] == n - k + i) {
					i--;
				}
				if (i < 0) {
					next = null;
				}
				else {
					next[i]++;
					for (int j = i + 1; j < k; j++) {
						next[j] = next[j - 1] + 1;
					}
				}
				return current;
			}

			@Override
			public void remove()
			{
				throw new UnsupportedOperationException();
			}
		};
	}
}
