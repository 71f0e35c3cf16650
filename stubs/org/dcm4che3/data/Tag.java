// Stand-in for dcm4che, which no registry here serves: a small reader of uncompressed DICOM files.
package org.dcm4che3.data;

/** Standard DICOM tag numbers, group in the high and element in the low 16 bits. */
public final class Tag {
    public static final int TransferSyntaxUID = 0x00020010;
    public static final int ImageType = 0x00080008;
    public static final int Modality = 0x00080060;
    public static final int SeriesDescription = 0x0008103E;
    public static final int RepetitionTime = 0x00180080;
    public static final int EchoTime = 0x00180081;
    public static final int InversionTime = 0x00180082;
    public static final int SeriesInstanceUID = 0x0020000E;
    public static final int SeriesNumber = 0x00200011;
    public static final int AcquisitionNumber = 0x00200012;
    public static final int InstanceNumber = 0x00200013;
    public static final int ImagePositionPatient = 0x00200032;
    public static final int ImageOrientationPatient = 0x00200037;
    public static final int SamplesPerPixel = 0x00280002;
    public static final int Rows = 0x00280010;
    public static final int Columns = 0x00280011;
    public static final int BitsAllocated = 0x00280100;
    public static final int PixelRepresentation = 0x00280103;
    public static final int RescaleIntercept = 0x00281052;
    public static final int RescaleSlope = 0x00281053;
    public static final int PixelData = 0x7FE00010;

    private Tag() {
    }
}
