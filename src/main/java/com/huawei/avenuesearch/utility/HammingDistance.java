/*
 * Counts differing bits between bytes and byte arrays through tables built once when the class
 * loads, and lists every byte array within a given bit distance of a key. distances holds the bit
 * count for each byte pair. sortedDistances orders all 256 values by distance from each byte and
 * then by value, and sortedDistanceIndex marks where each distance group starts. getAll walks
 * these groups to enumerate candidates nearest first.
 */
package com.huawei.avenuesearch.utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HammingDistance {
    public static final int[][] distances = new int[256][256];
    public static final int[][] sortedDistances = new int[256][256];
    public static final int[][] sortedDistanceIndex = new int[256][10];
    
    static{
        for(int i=0;i<256;i++){
            // There are nine groups because two bytes differ in 0 to 8 bits.
            List<Integer>[] disList = new List[9];
            for(int j=0;j<disList.length;j++){
                disList[j] = new ArrayList<>();
            }
            for(int j=0;j<256;j++){
                distances[i][j] = calDistance(i,j);
                disList[distances[i][j]].add(j);
            }
            int n = 0;
            for(int k=0;k<9;k++){
                sortedDistanceIndex[i][k] = n;
                disList[k].sort(null);
                for(int integer:disList[k]){
                    sortedDistances[i][n++] = integer;
                }
            }
            // Entry 9 is 256, the end of the last group. For byte 0 the groups start at 0, 1 and
            // 9, since only 0 is at distance 0 and the eight single-bit values are at distance 1.
            sortedDistanceIndex[i][9] = n;
        }
    }
    
    private static int calDistance(int b1, int b2){
        int c = b1 ^ b2;
        int n = 0;
        while(c > 0){
            // Clears the lowest set bit, so the loop runs once per differing bit.
            c &= c - 1;
            n++;
        }
        return n;
    }
    public static int distance(byte[] b1, byte[] b2){
        int d = 0;
        // Loops over b1's length and treats both bytes as values from 0 to 255.
        for(int i=0;i<b1.length;i++){
            int v1 = b1[i] + (b1[i] < 0 ? 256 : 0);
            int v2 = b2[i] + (b2[i] < 0 ? 256 : 0);
            d += distances[v1][v2];
        }
        return d;
    }
    public static int get(int b1, int b2){
        return distances[b1][b2];
    }
    public static List<byte[]> getAll(byte[] bytes, int distance){
        List<byte[]> resultList = new ArrayList<>();
        byte[] buf = new byte[bytes.length];
        getAll(resultList, bytes, 0, distance, buf);
        return resultList;
    }
    /**
     * Spends d of the remaining distance on the byte at pos and recurses. buf is reused, so each
     * complete array is copied. A one-byte key with distance 1 yields 9 arrays, and an empty key
     * yields one empty array.
     */
    private static void getAll(List<byte[]> resultList, byte[] key, int pos, int distance, byte[] buf){
        if(pos == key.length){
            resultList.add(Arrays.copyOf(buf, buf.length));
            return;
        }
        int k = key[pos] + (key[pos] < 0 ? 256 : 0);
        for (int d = 0; d <= distance; d++) {
            for (int p = sortedDistanceIndex[k][d]; p < sortedDistanceIndex[k][d + 1]; p++) {
                byte b = (byte) sortedDistances[k][p];
                buf[pos] = b;
                getAll(resultList, key, pos + 1, distance - d, buf);
            }
        }
    }
    public static void main(String[] args){
        long t1 = System.currentTimeMillis();
        int sum = 0;
        for(int a=0;a<1000;a++){
            for(int i=0;i<256;i++)
                for(int j=0;j<256;j++)
                    sum += calDistance(i, j);
        }
        System.out.println(System.currentTimeMillis() - t1);
        System.out.println(sum);
        t1 = System.currentTimeMillis();
        sum = 0;
        for(int a=0;a<1000;a++){
            for(int i=0;i<256;i++)
                for(int j=0;j<256;j++)
                    sum += get(i, j);
        }
        System.out.println(System.currentTimeMillis() - t1);
        System.out.println(sum);
        t1 = System.currentTimeMillis();
        sum = 0;
        for(int a=0;a<1000;a++){
            for(int i=0;i<256;i++)
                for(int j=0;j<256;j++)
                    sum += distances[i][j];
        }
        System.out.println(System.currentTimeMillis() - t1);
        System.out.println(sum);
    }
}
