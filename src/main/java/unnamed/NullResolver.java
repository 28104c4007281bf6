package unnamed;

public final class NullResolver extends EncoderFactory
{
    public NullResolver()
    {
    }

    public final PathChooser createEncoder(final BaseCanvas host)
    {
        return null;
    }

    public final PathChooser createDecoder(final BaseCanvas host)
    {
        return null;
    }

    public final SelectionList createTree(final BaseCanvas host)
    {
        return null;
    }
}
