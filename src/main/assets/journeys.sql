select j.id, j.description
from {prefix}PositionLogJourney lj
join {prefix}Journey j on j.id = lj.journeyId
where lj.posLogId = {posLogId}
order by j.id
