package unnamed;

import java.io.IOException;

/**
 * Decodes one deflate block, type 2 with tables read from the stream, otherwise with the fixed
 * tables.
 */
class HuffmanBlock extends InflateBlock
{
  protected LiteralLengthTree literalDecoder;
  protected DistanceTree distanceDecoder;


  public HuffmanBlock(DeflateParams constants, BitInputStream input,
                      FlaggedCounter progress, boolean lastBlock, int type)
    throws IOException
  {
    super(constants, input, progress, lastBlock, type);

    // Type 2: dynamic Huffman tables
    if (getType() == 2) {
      readDynamicTables();
    } else {
      useFixedTables();
    }
  }


  /**
   * May return before the block ends, after flushing the window. The block is complete only once
   * markDone has run on symbol 256, so callers repeat until then.
   */
  public void decode(OutputWindow out)
    throws InterruptedException
  {
    int iterations = 0;
    int bytesDone = 0;
    while (true) {

      // Decode the unit: Literal | Distance or EOF
      if (out.available() >= out.getPending()) {
        // Flush output window with pending literals
        out.flushWindow();
        break;
      }

      // Yields a literal 0..255, 256 for end of block, or a match length negated.
      final int symbol = literalDecoder.decode(input);

      // End of block
      if (symbol == 256) {
        markDone();
        break;
      }

      // Match [symbol is an "extra length code"]
      if (symbol < 0) {
        // Decode distance from input stream, and do a copy
        out.copyMatch(distanceDecoder.decode(input), -symbol);

        // The length comes with a negative sign
        bytesDone -= symbol;
      } else {
        // Literal
        out.writeByte(symbol);

        ++bytesDone;
      }

      ++iterations;

      // Periodically update progress status
      if ((iterations & 0xFFF) == 0) {
        // Exit node: check if aborted
        if (counter.isDone()) {
          throw new InterruptedException("Aborted (Huffman block)!");
        }

        counter.add(bytesDone);
        bytesDone = 0;
      }
    }

    // Update progress status
    counter.add(bytesDone);
  }




  /***************************
   * INSTANCE HELPER METHODS *
   ***************************/

  private final void readDynamicTables() throws IOException
  {
    // Counts are stored with their minimum subtracted: 5 bits + 257 literal/length codes, 5 bits
    // plus a format-specific minimum for distances, 4 bits + 4 code length codes. A field value of
    // 31 gives 288 literals and is rejected.
    int literals = input.readBits(5) + 257;
    int distances = input.readBits(5) + constants.getMinDistances();
    int lengths = input.readBits(4) + 4;

    // Check for common errors
    if (lengths > 19) {
      throw new IOException("Block_Huffman->readDynamicInformations ["
                            + constants.getName()
                            + "]) Wrong lengths number found ("
                            + Integer.toString(lengths) + ").");
    }
    if (literals > 286) {
      throw new IOException("Block_Huffman->readDynamicInformations ["
                            + constants.getName()
                            + "]) Wrong literals number found ("
                            + Integer.toString(literals) + ").");
    }
    if (distances > constants.getMaxDistances()) {
      throw new IOException("Block_Huffman->readDynamicInformations ["
                            + constants.getName()
                            + "]) Wrong distances number found ("
                            + Integer.toString(distances) + ").");
    }
    
    // 2) Trees
    // 2.1) First Stage: a tree to decode "Literals + Lengths" values codes
    // (their code length are read -as plain bits- from input stream)
    CodeLengthTree cltree = CodeLengthTree.loadFromStream(input, lengths);
    
    // A single array holds both sets of code lengths: literals at 0..literals-1 and distances
    // right after them.
    int[] tree_lengths = TreeHolder.readLengths(input, cltree,
      literals, distances);

    // 2.2) literal tree, distance tree
    literalDecoder = LiteralLengthTree.createFromArray(constants, tree_lengths, 0,
      literals);
    distanceDecoder = DistanceTree.loadFromArray(constants, tree_lengths, literals,
      distances);
  }


  private final void useFixedTables()
  {
    // Fixed tables are built anew for each fixed block.
    literalDecoder = new FixedLiteralLengthTree(constants);
    distanceDecoder = new FixedDistanceTree(constants);

    literalDecoder.buildTable();
    distanceDecoder.buildTable();
  }

}
