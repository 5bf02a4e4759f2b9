/*
 * Sorts fixed-width records in place, either byte records packed in a byte array or int records in
 * an IntArray, by adapting them to ArrayWrapper and running a quicksort. Partition picks a
 * median-of-three pivot and gathers the elements equal to it into one block, which recursion then
 * skips; ranges under 32 elements go to insertion sort. For 1000 elements or more, quickSort
 * spreads the work over async tasks that take disjoint ranges from a shared deque, so tasks do not
 * write the same slots.
 */
package com.huawei.avenuesearch.utility;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.tuple.Pair;

public class ArraySorter {
    private static final int INSERTION_SORT_THRESHOLD = 32;

    /**
     * Indexed access used by the sort routines: get must return a value that stays intact when a
     * later set overwrites that slot, while getRef may return a live view.
     */
    public interface ArrayWrapper<E> {
        E get(int i);
        default E getRef(int i) { return get(i); }
        void set(int i, E e);
        /**
         * Takes j as a copy through get before j is overwritten, so i's value can be written
         * through the cheaper getRef.
         */
        default void swap(int i, int j) {
            E t = get(j);
            set(j, getRef(i));
            set(i, t);
        }
        default int compare(int i, int j) {
            return compare(getRef(i), getRef(j));
        }
        /**
         * Falls back to natural ordering; elements that are not Comparable make this throw
         * NotImplementedException, so wrappers over other types must override it.
         */
        default int compare(E e1, E e2) {
            if (e1 instanceof Comparable)
                return ((Comparable) e1).compareTo(e2);
            throw new NotImplementedException("");
        }
        int length();
    }

    /**
     * Views buf as buf.length / elementLength records of elementLength bytes each; bytes after the
     * last full record are neither compared nor moved. Example: 10 bytes with elementLength 4 give
     * 2 records, and bytes 8 and 9 stay where they are.
     */
    public static void sortByteArray(byte[] buf, int elementLength, Comparator<ByteArraySlice> comparator) {
        ArraySorter.quickSort(new ArrayWrapper<ByteArraySlice>() {
            @Override
            public ByteArraySlice getRef(int i) {
                // A live view sharing buf, used to compare and swap records without copying them.
                return new ByteArraySlice(buf, i * elementLength, (i + 1) * elementLength);
            }

            @Override
            public ByteArraySlice get(int i) {
                // Copies the record, so a later set over slot i cannot change the value that
                // insertion sort is holding.
                return new ByteArraySlice(getRef(i).toArray());
            }

            @Override
            public void set(int i, ByteArraySlice slice) {
                // Writes the slice's bytes into record i; the slice has to be elementLength bytes
                // long to fill the record exactly.
                System.arraycopy(slice.getBytes(), slice.getSp(), buf, i * elementLength, slice.length());
            }

            @Override
            public void swap(int i, int j) {
                if (i == j)
                    return;
                // Exchanges the two records' bytes in place, skipping the byte loop when both
                // indexes name the same record.
                getRef(i).swap(getRef(j));
            }

            @Override
            public int compare(ByteArraySlice e1, ByteArraySlice e2) {
                return comparator.compare(e1, e2);
            }

            @Override
            public int length() {
                return buf.length / elementLength;
            }
        });
    }

    /**
     * Same adapter as sortByteArray, but over the ints of intArray; records are elementLength ints
     * long, and set writes them one int at a time through intArray.set.
     */
    public static void sortIntSliceArray(IntArray intArray, int elementLength, Comparator<IntSlice> comparator) {
        ArraySorter.quickSort(new ArrayWrapper<IntSlice>() {
            @Override
            public IntSlice get(int i) {
                return new IntSlice(getRef(i).toArray());
            }

            @Override
            public IntSlice getRef(int i) {
                // Record i spans ints i * elementLength up to, but not including, (i + 1) *
                // elementLength of getData.
                return new IntSlice(intArray.getData(), i * elementLength, (i + 1) * elementLength);
            }

            @Override
            public void set(int i, IntSlice intSlice) {
                for(int j = 0; j < intSlice.length(); j++)
                    intArray.set(i * elementLength + j, intSlice.get(j));
            }

            @Override
            public void swap(int i, int j) {
                if (i == j)
                    return;
                getRef(i).swap(getRef(j));
            }

            @Override
            public int compare(IntSlice e1, IntSlice e2) {
                return comparator.compare(e1, e2);
            }

            @Override
            public int length() {
                return intArray.size() / elementLength;
            }
        });
    }

    /**
     * Returns the first and last index of the block holding the pivot and every element found
     * equal to it; callers recurse only on start to first - 1 and last + 1 to end. Uses the slot
     * at end as the pivot position.
     */
    public static <E> int[] partition(ArrayWrapper<E> array, int start, int end) {
        int pivot = end;
        int mid = (start + end) / 2;
        // Example: values 5, 1, 9 at start, mid and end give d1 false, d2 true and d3 true, so
        // start is swapped to end and 5 becomes the pivot. When d2 and d3 differ, end already
        // holds the median.
        boolean d1 = array.compare(start, mid) < 0;
        boolean d2 = array.compare(mid, end) < 0;
        boolean d3 = array.compare(start, end) < 0;
        // median of three: move the median of start, mid and end to end
        if (d2 == d3) {
            if (d1 == d2)
                array.swap(end, mid);
            else
                array.swap(end, start);
        }

        int i = start;
        int j = end - 1;
        // k counts the pivot plus the equal elements collected so far; they occupy pivot - k + 1
        // through pivot.
        int k = 1;

        while (i < j) {
            // find elements bigger than pivot from left
            while (i < j) {
                int d = array.compare(i, pivot);
                // i is not advanced here, so the element brought over from pivot - k is checked on
                // the next pass.
                if (d == 0) {
                    array.swap(pivot - k, i);    // k elements before pivot are equal to pivot
                    k++;
                    j = Integer.min(j, pivot - k);  // keep j out of the elements equal to pivot
                } else if (d < 0)
                    i++;
                else
                    break;
            }

            // find elements smaller than pivot from right
            while (i < j) {
                int d = array.compare(j, pivot);
                if (d == 0) {
                    array.swap(pivot - k, j);    // k elements before pivot are equal to pivot
                    k++;
                    j = Integer.min(j, pivot - k);  // keep j out of the elements equal to pivot
                } else if (d > 0)
                    j--;
                else
                    break;
            }

            if (i < j)
                array.swap(i, j);
        }

        // After the scans meet, i may still sit on a smaller element; stepping past it makes i the
        // first slot of the greater side.
        if (array.compare(i, pivot) < 0)
            i++;

        // Moves the k pivot-equal elements from the end of the range into i .. i + k - 1, between
        // the smaller and greater sides.
        for (j = 0; j < k; j++)
            array.swap(i + j, pivot - k + 1 + j);

        return new int[]{i, i + k - 1};
    }

    /**
     * Shifts larger elements right one slot at a time. e is taken with get because the first shift
     * overwrites slot i; ej is taken with getRef because set copies its content into j + 1.
     */
    public static <E> void insertionSort(ArrayWrapper<E> array, int low, int high) {
        for (int i = low + 1; i <= high; i++) {
            E e = array.get(i);
            int j = i - 1;
            while (j >= low) {
                E ej = array.getRef(j);
                if (array.compare(ej, e) > 0)
                    array.set(j + 1, ej);
                else
                    break;
                j--;
            }
            array.set(j + 1, e);
        }
    }

    /**
     * Below 1000 elements, the range is sorted on the calling thread. Otherwise this thread hands
     * ranges to async tasks and polls until the deque is empty and the running count is zero.
     */
    public static <E> void quickSort(ArrayWrapper<E> array) {
        final int threshold = 1000;
        int parallel = Runtime.getRuntime().availableProcessors();
        if (array.length() < threshold) {
            quickSort(array, 0, array.length() - 1);
            return;
        }

        Deque<Pair<Integer, Integer>> queue = new ConcurrentLinkedDeque<>();
        queue.add(Pair.of(0, array.length() - 1));
        AtomicInteger runningTasks = new AtomicInteger();

        while (!queue.isEmpty() || runningTasks.get() > 0) {
            // Starts another task while at most parallel are running, so up to parallel + 1 tasks
            // can run at once. runningTasks is raised here before submission and lowered in the
            // task's finally block.
            if (!queue.isEmpty() && runningTasks.get() <= parallel) {
                runningTasks.incrementAndGet();
                // pollLast takes the most recently queued range first.
                Pair<Integer, Integer> range = queue.pollLast();
                // runAsync without an executor runs the task on the common ForkJoinPool.
                CompletableFuture.runAsync(() -> {
                    try {
                        int low = range.getKey();
                        int high = range.getValue();
                        if (high - low < threshold) {
                            quickSort(array, low, high);
                            return;
                        }

                        int length = high - low + 1;
                        if (length < INSERTION_SORT_THRESHOLD) {
                            insertionSort(array, low, high);
                        } else if (low < high) {
                            int[] pi = partition(array, low, high);
                            // A side of the partition under 1000 elements is sorted inside this
                            // task, and a larger side goes back on the deque for another task.
                            // Example: low 0, high 4999 and pivot block 700..700 sort 0..699 here
                            // and queue 701..4999.
                            if (pi[0] - 1 - low < threshold)
                                quickSort(array, low, pi[0] - 1);
                            else
                                queue.add(Pair.of(low, pi[0] - 1));

                            if (high - pi[1] - 1 < threshold)
                                quickSort(array, pi[1] + 1, high);
                            else
                                queue.add(Pair.of(pi[1] + 1, high));
                        }
                    } catch (Throwable e) {
                        // A failure is printed and not rethrown; the finally block still lowers
                        // runningTasks, so the polling loop can end.
                        e.printStackTrace();
                    } finally {
                        runningTasks.decrementAndGet();
                    }
                });
            } else {
                try {
                    // Waits 1 ms before checking again when there is no free task slot or no
                    // queued range.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sequential sort of the inclusive range start..end; empty and single-element ranges return at
     * once.
     */
    public static <E> void quickSort(ArrayWrapper<E> array, int start, int end) {
        if (start >= end)
            return;
        int length = end - start + 1;
        if (length < INSERTION_SORT_THRESHOLD)
            insertionSort(array, start, end);
        else {
            int[] pi = partition(array, start, end);
            quickSort(array, start, pi[0] - 1);
            quickSort(array, pi[1] + 1, end);
        }
    }

    // test case
    public static void main(String[] args) throws IOException {
        // Sorts 100 random arrays of 100 four-byte ints as byte records and checks each one
        // against List.sort, throwing IOException on a mismatch.
        int n = 100;

        TimeMeter tm = new TimeMeter();

        for (int i = 0; i < 100; i++) {
            ByteBuffer buffer = ByteBuffer.allocate(4 * n);
            List<Integer> list = new ArrayList<>();
            for (int j = 0; j < n; j++) {
                int r = CipherUtil.randomInt() % 10;
                list.add(r);
                buffer.putInt(r);
            }
            byte[] buf = buffer.array();

            sortByteArray(buf, 4, (first, second) -> {
                // asByteBuffer starts at the slice's offset, so getInt reads that record's int in
                // the big-endian order that putInt wrote.
                ByteBuffer buffer1 = first.asByteBuffer();
                ByteBuffer buffer2 = second.asByteBuffer();
                int i1 = buffer1.getInt();
                int i2 = buffer2.getInt();
                if (i1 == i2)
                    return 0;
                return i1 < i2 ? -1 : 1;
            });

            buffer.rewind();
            int[] array = new int[n];
            buffer.asIntBuffer().get(array);
            // A null comparator sorts by natural order.
            list.sort(null);
            for (int j = 0; j < array.length - 1; j++) {
                if (!list.get(j).equals(array[j]))
                    throw new IOException();
            }

        }
        tm.println("sort");
    }
}
