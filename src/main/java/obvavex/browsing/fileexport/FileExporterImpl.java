package obvavex.browsing.fileexport;

import obvavex.resource.Resource;
import obvavex.resource.ResourceRelation;

/**
 * Maps the format names to the FileFormat classes that write them,
 * and gives the file name the extension of its format.
 *
 * @see FileExporter
 */
public class FileExporterImpl implements FileExporter {

    public boolean writeFile(String fileName, String fileFormat, Resource[] resources, ResourceRelation[] relations) {
        if (fileName == null || fileName.length() == 0)
            return false;

        FileFormat format;
        String extension;
        if ("CSV".equals(fileFormat)) {
            format = new CSVResourceListFormat();
            extension = ".csv";
        } else if ("Pajek".equals(fileFormat)) {
            format = new PajekFormat();
            extension = ".net";
        } else
            return false;

        if (!fileName.endsWith(extension))
            fileName = fileName + extension;
        format.setResources(resources);
        format.setRelations(relations);
        return format.writeFile(fileName);
    }

    public String[] getFormats() {
        return new String[] {"CSV", "Pajek"};
    }
}
