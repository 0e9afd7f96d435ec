/**
 * Pairs a new int array with a size that starts at its length.
 */
public final class SizedIntArray
{
  int size;
  int data[];

  public SizedIntArray(int size)
  {
    this.size = size;
    data = new int[size];
  }
}
