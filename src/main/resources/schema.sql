-- Tables of the MCQ Check database (Microsoft SQL Server, T-SQL).
-- Also loaded by stubs/sqlserver/SqlServerStandIn.java into H2 (MODE=MSSQLServer) for the tests
-- and the local start. Statements are separated by ';'.

CREATE TABLE tblMCQConfig (
    IndexT1         INT IDENTITY(1,1) PRIMARY KEY,
    ACIDT1          INT,
    InstituteNameT1 NVARCHAR(200),
    OwnerT1         NVARCHAR(100),
    CityT1          NVARCHAR(100),
    PincodeT1       NVARCHAR(20),
    MobileT1        NVARCHAR(20),
    PasswordT1      NVARCHAR(50),
    AIT1            NVARCHAR(10),
    DateT1          NVARCHAR(50)
);

CREATE TABLE tblAndroidVersion (
    IndexT40          INT,
    LatestVesrionT40  INT,
    MinVerRequiredT40 INT
);

INSERT INTO tblAndroidVersion (IndexT40, LatestVesrionT40, MinVerRequiredT40) VALUES (3, 11, 11);

CREATE TABLE tblMCQPaperDetails (
    IndexT2          INT IDENTITY(1,1) PRIMARY KEY,
    ACIDT2           INT,
    PaperIDT2        INT,
    PaperNameT2      NVARCHAR(200),
    TotalQuestionsT2 INT,
    TotalMarksT2     INT,
    AIT2             NVARCHAR(10),
    DateT2           NVARCHAR(50)
);

CREATE TABLE tblMCQAnswers (
    ACIDT3    INT,
    PaperIDT3 INT,
    QNoT3     INT,
    AnsT3     NVARCHAR(10),
    MarksT3   INT
);

CREATE TABLE tblMCQResult (
    IndexT4      INT IDENTITY(1,1) PRIMARY KEY,
    PaperIDT4    INT,
    StudentIDT4  INT,
    ScoreT4      INT,
    TotalMarksT4 INT
);

CREATE TABLE tblDRSite (
    IndexT65   INT,
    SiteURLT65 NVARCHAR(500)
);
