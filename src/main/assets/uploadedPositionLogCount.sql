select count(*)
from {prefix}PositionLog
where uploadDatetime is not null
